/*
 * Cancels resource plans. Before the transaction, each valid bill is stamped with the current
 * user, the current time, the cancel status and the reason passed in the operation option
 * cancelReason, and its bill number is collected. In one block passed to
 * TXServiceHelper.executeWithTX, every pmpd_hour_estimate bill whose resourceplan matches a
 * collected number has effectivestatus set to "2" and is updated first. The resource plans are
 * then saved.
 */
package kd.pmc.pmpd.opplugin.standplan;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;

/**
 * 检修主计划资源计划取消功能
 */
public class ResourcePlanCancelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operationtime");
        e.getFieldKeys().add("executestatus");
        e.getFieldKeys().add("cancelreason");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String cancelReason = this.operateOption.getVariableValue("cancelReason");
        // The current user is loaded once and shared by every bill in the batch.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        List<String> billNos = Lists.newArrayListWithExpectedSize(e.getValidExtDataEntities().size());
        // Only entities that passed validation are stamped and have their numbers collected.
        for (ExtendedDataEntity validExtDataEntity : e.getValidExtDataEntities()) {
            billNos.add(validExtDataEntity.getBillNo());
            DynamicObject dataEntity = validExtDataEntity.getDataEntity();
            dataEntity.set("operator", userObj);
            dataEntity.set("operationtime", new Date());
            // Stores the cancel value from ExecuteStatusEnum in executestatus.
            dataEntity.set("executestatus", ExecuteStatusEnum.CANCEL.getValue());
            dataEntity.set("cancelreason", cancelReason);
        }
        TXServiceHelper.executeWithTX(() -> {
            DynamicObject[] workHourEstimateBillArray = getNeedHandleWorkHourEstimateBill(billNos);
            // When no estimate bill matches, the update is skipped.
            if (ArrayUtils.isNotEmpty(workHourEstimateBillArray)) {
                SaveServiceHelper.update(workHourEstimateBillArray);
            }
            // This saves the operation's data entities, which carry the fields stamped above.
            SaveServiceHelper.save(e.getDataEntities());
        });
    }

    /**
     * 获取需处理的工时估算单数据，将其生效状态调整为冻结态，且取消工时估算单不得修改单据状态字段
     * @param billNos 资源计划单据编号
     * @return 工时估算单集合
     */
    private DynamicObject[] getNeedHandleWorkHourEstimateBill(List<String> billNos) {
        // The resourceplan field is compared with bill numbers, not with plan ids.
        QFilter[] filters = new QFilter[]{new QFilter("resourceplan","in",billNos)};
        List<Object> workHourEstimateBillIds = QueryServiceHelper.queryPrimaryKeys("pmpd_hour_estimate", filters, null, -1);
        // An empty result returns an empty array, and the caller treats that as nothing to update.
        if (workHourEstimateBillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_hour_estimate");
        int size = workHourEstimateBillIds.size();
        DynamicObject[] workHourEstimateBillArray = new DynamicObject[workHourEstimateBillIds.size()];
        for (int i = 0; i < size; i++) {
            // Each object is built from its primary key with only effectivestatus set, instead of
            // loading the full estimate bill.
            DynamicObject dynamicObject = new DynamicObject(dataEntityType, workHourEstimateBillIds.get(i));
            dynamicObject.set("effectivestatus","2");
            workHourEstimateBillArray[i] = dynamicObject;
        }
        return workHourEstimateBillArray;
    }
}
