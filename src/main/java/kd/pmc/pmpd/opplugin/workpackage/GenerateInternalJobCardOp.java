/*
 * Adds internal job cards from the matching maintenance scheme to the "entry_internal_jobcard"
 * entry of the first valid entity, then saves it directly. It first resolves the equipment's
 * maintenance model, the scheme for customer and model, and the equipment's main project, and
 * cancels with a message when the scheme or the project is missing. Each scheme work card not
 * already in the entry is checked by the remote applicable rule service and by
 * WorkPackageUtils.checkInternalWorkCard before it is added. If nothing new was added, the
 * operation is cancelled with a list of possible causes.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 生成内部工卡保存操作插件
 */

public class GenerateInternalJobCardOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the first valid entity is handled. An empty valid list makes get(0) throw
        // IndexOutOfBoundsException.
        ExtendedDataEntity extendedDataEntity = e.getValidExtDataEntities().get(0);
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long customerId = dataEntity.getLong("customer_id");
        long equipmentId = dataEntity.getLong("equipment_id");
        long maintenanceModelId = WorkPackageUtils.getMaintenanceModel(equipmentId);
        Map<String, Long> maintenanceModelMap = WorkPackageUtils.findMaintenanceModel(maintenanceModelId);
        // When the model map has no "modelone" key, the equipment's own maintenance model id is
        // used to look up the scheme.
        long modelOneId = maintenanceModelMap.getOrDefault("modelone", maintenanceModelId);
        DynamicObject maintenanceScheme = WorkPackageUtils.getMaintenanceScheme(customerId, modelOneId);
        // Without a scheme there is nothing to add, so the operation is cancelled. The message
        // names the scheme entity and the customer and equipment fields, and the method returns
        // before any work is done.
        if (maintenanceScheme == null) {
            e.setCancel(true);
            OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，获取“%1$s”数据为空，请修改“%2$s”和“%3$s”字段值或新增对应“%4$s”后重试。",
                                    "GenerateInternalJobCardOp_6", "mmc-pmpd-opplugin"),
                            LocaleStringHelper.getEntityDisplayName("fmm_overhaulscheme"),
                            LocaleStringHelper.getPropertyDisplayName(billEntityType, "customer"),
                            LocaleStringHelper.getPropertyDisplayName(billEntityType, "equipment"),
                            LocaleStringHelper.getEntityDisplayName("fmm_overhaulscheme")));
            operationResult.addErrorInfo(operateErrorInfo);
            return;
        }
        long projectId = WorkPackageUtils.getMainProjectId(dataEntity.getLong("equipment_id"));
        // A project id of 0 means no main project was found for the equipment. Cards cannot be
        // added without a project, so the operation is cancelled.
        if (projectId == 0) {
            e.setCancel(true);
            OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，获取“%1$s”数据为空，请修改“%2$s”字段值或新增对应“%3$s”后重试。",
                                    "GenerateInternalJobCardOp_7", "mmc-pmpd-opplugin"),
                            LocaleStringHelper.getEntityDisplayName("pmpd_project"),
                            LocaleStringHelper.getPropertyDisplayName(billEntityType, "equipment"),
                            LocaleStringHelper.getEntityDisplayName("pmpd_project")));
            operationResult.addErrorInfo(operateErrorInfo);
            return;
        }
        // When the model map has no "modelmpdone" key, this also falls back to the equipment's
        // maintenance model id. It is used only in the card check.
        long modelMpdOneId = maintenanceModelMap.getOrDefault("modelmpdone", maintenanceModelId);
        Object billPkId = extendedDataEntity.getBillPkId();
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entry_internal_jobcard");
        // 已经维护的数据
        Set<Long> jobCardIds = collection.stream().map(internalJobCard -> internalJobCard.getLong("internal_jobcard_id")).collect(Collectors.toSet());
        // The entry count is recorded before any additions so the final check can tell whether
        // anything was added.
        int size = collection.size();
        // One list is reused for every scheme entry and cleared after each service call, so the
        // rules of one entry never reach the next call.
        List<Long> ruleIdList = new ArrayList<>(10);
        DynamicObjectCollection entryCollection = maintenanceScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryCollection) {
            DynamicObject workCard = dynamicObject.getDynamicObject("entryworkcard");
            if (workCard == null) {
                continue;
            }
            // The work card's primary key is cast directly to Long.
            long jobCardId = (Long) workCard.getPkValue();
            if (jobCardIds.contains(jobCardId)) {
                // 排除工单已存在的数据
                continue;
            }
            DynamicObjectCollection ruleCollection = dynamicObject.getDynamicObjectCollection("entryapplicablerule");
            for (DynamicObject rule : ruleCollection) {
                ruleIdList.add(rule.getLong("fbasedataid_id"));
            }
            // The bill's primary key and the entry's rule ids are sent to the remote service. Only
            // a result equal to "A" lets the card through, and a null result fails.
            String result = (String) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                    "ApplicableruleValService", "applicableruleVal", new Object[]{billPkId, ruleIdList});
            ruleIdList.clear();
            if ("A".equals(result) && !jobCardIds.contains(jobCardId)
                    && WorkPackageUtils.checkInternalWorkCard(workCard, customerId, modelMpdOneId)) {
                // Recording the id here makes the check above skip the same card in later scheme
                // entries, so each card is added at most once.
                jobCardIds.add(jobCardId);
                WorkPackageUtils.addInternalWorkCard(projectId, jobCardId, workCard, collection);
            }
        }
        // If the size is unchanged, no card passed. The message lists four possible causes, and
        // the entity is saved only when at least one card was added.
        if (size == collection.size()) {
            e.setCancel(true);
            operationResult.addErrorInfo(OperationHelper.buildSingleErrorInfo(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，可能的原因是：1、“%1$s”已存在；2、“%2$s”不匹配；3、“%3$s”不匹配；4、“%4$s”不匹配。", "GenerateInternalJobCardOp_9", "mmc-pmpd-opplugin"),
                    LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack_manage", "internal_jobcard"),
                    LocaleStringHelper.getPropertyDisplayName("fmm_overhaulscheme", "entryapplicablerule"),
                    LocaleStringHelper.getPropertyDisplayName("mpdm_mrocardroute", "customer"),
                    LocaleStringHelper.getPropertyDisplayName("mpdm_mrocardroute", "materialtype"))));
        } else {
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }
    }
}
