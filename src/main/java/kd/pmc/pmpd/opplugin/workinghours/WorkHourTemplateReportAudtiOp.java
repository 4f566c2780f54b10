/*
 * When a template change report is audited, collects the estimate bills linked by its synced
 * resource plan rows. It marks the previously linked bills with effective status "2", then submits
 * and audits the currently linked bills. Both operations carry the "fromReport" option, which lets
 * the estimate bill validator pass template-generated bills.
 */
package kd.pmc.pmpd.opplugin.workinghours;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工时模板变更上报 审核 操作插件
 */
public class WorkHourTemplateReportAudtiOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the sync flag and both bill ids of the entry rows that are read when the
        // transaction ends.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("issync");
        fieldKeys.add("pre_estimatedbillid");
        fieldKeys.add("cur_estimatedbillid");
    }

    @SuppressWarnings("checkstyle:PlugIn")
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        // The sets remove duplicates when several rows or reports point at the same bill.
        Set<Long> estimatedBillIds = new HashSet<>(16);
        Set<Long> preEstimatedBillIds = new HashSet<>(16);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("resourceplan_entryentity");
            for (DynamicObject dynamicObject : collection) {
                // Only synced rows contribute, and each one adds to both sets, so the two sets are
                // always empty together.
                if (dynamicObject.getBoolean("issync")) {
                    preEstimatedBillIds.add(dynamicObject.getLong("pre_estimatedbillid"));
                    estimatedBillIds.add(dynamicObject.getLong("cur_estimatedbillid"));
                }
            }
        }
        // With no synced row there is nothing to update, submit or audit.
        if( estimatedBillIds.isEmpty( ) )
        {
            return;
        }
        /* 更新上报前关联估算单的生效状态*/
        this.updateEffectinveStatus(preEstimatedBillIds);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("fromReport","true");
        Object[] estimatedBillIdArray = estimatedBillIds.toArray();
        // The audit runs only when the whole submit succeeded.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmpd_hour_estimate",estimatedBillIdArray,operateOption);
        if (submitResult.isSuccess()){
            OperationServiceHelper.executeOperate("audit", "pmpd_hour_estimate",estimatedBillIdArray,operateOption);
        }
    }
    /**
     * Builds objects that carry just the primary key and the new status, without loading each
     * bill, and updates them all in one call.
     */
    private void updateEffectinveStatus(Set<Long> preEstimatedBillIds){
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmpd_hour_estimate");
        List<DynamicObject> dynamicObjectList = Lists.newArrayListWithExpectedSize(preEstimatedBillIds.size( ));
        for (Long preEstimatedBillId : preEstimatedBillIds) {
            DynamicObject dynamicObject = new DynamicObject(dt,preEstimatedBillId);
            dynamicObject.set("effectivestatus","2");
            dynamicObjectList.add(dynamicObject);
        }
        SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
    }
}
