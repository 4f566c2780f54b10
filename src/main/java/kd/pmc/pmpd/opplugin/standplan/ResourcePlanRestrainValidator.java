/*
 * Checks resource plans against the work centers in their entry_repair rows. For a repair model in
 * either of two specific groups, a row is reported when its section resource lists the bill's
 * operation type together with that model. For the second group, the model is first mapped to its
 * parent L2 model through a remote service; a missing parent reports an error and skips that bill.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 资源限制校验器
 */
public class ResourcePlanRestrainValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject fixModel = dataEntity.getDynamicObject("fixmodel");
            // Bills without a fixmodel are not checked.
            if (fixModel == null) {
                continue;
            }

            long groupId = fixModel.getLong("group.id");
            long optypeId = dataEntity.getLong("optype.id");
            // Only models in these two groups are checked; models in any other group pass.
            if (Arrays.asList(1539703538169428992L, 1539703862640785408L).contains(groupId)) {
                long modelId = fixModel.getLong("id");
                // For the second group, matching uses the L2 parent instead of the bill's own
                // model.
                if (groupId == 1539703862640785408L) {
                    Long modelTwo = getModelTwoByModelThree(modelId);
                    if (modelTwo == null) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("检修型号“%s”通过L3未找到L2。", "ResourcePlanRestrainValidator_2", "mmc-pmpd-opplugin"), new Object[]{fixModel.getLocaleString("name").getLocaleValue()}));
                        // Only this bill stops here; the remaining bills are still checked.
                        continue;
                    }
                    modelId = modelTwo;
                }
                DynamicObjectCollection repairColl = dataEntity.getDynamicObjectCollection("entry_repair");
                for (int i = 0; i < repairColl.size(); ++i) {
                    // seq is the 1-based row number shown in the error message.
                    int seq = i + 1;
                    DynamicObject dynamicObject = repairColl.get(i);
                    DynamicObject workCenterInfo = dynamicObject.getDynamicObject("sectionresource");
                    if (workCenterInfo == null) {
                        continue;
                    }
                    DynamicObjectCollection modelColl = workCenterInfo.getDynamicObjectCollection("modelentryentity");
                    if (!CollectionUtils.isEmpty(modelColl)) {
                        for (DynamicObject model : modelColl) {
                            long sourceOptypeId = model.getLong("optype.id");
                            long sourceModelId = model.getLong("model.id");
                            // A modelentryentity row with the same operation type and model flags
                            // this work center row, and break reports it only once even when
                            // several rows match.
                            if (optypeId == sourceOptypeId && modelId == sourceModelId) {
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%d行 检修工作中心（%s）不支持当前检修型号，请重新分配。", "ResourcePlanRestrainValidator_1", "mmc-pmpd-opplugin"), new Object[]{seq, workCenterInfo.getLocaleString("name")}));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the service's modeltwo value, or null when the map is empty or lacks that key.
     */
    private Long getModelTwoByModelThree(long modelId) {
        // 通过L3检修型号获取其上级L2型号
        Map<String, Long> upModelMap = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                "IMrTypeConfigModelService", "getParentTypeById", new Object[]{modelId});
        Long modelTwo = null;
        if (upModelMap.size() != 0) {
            modelTwo = upModelMap.get("modeltwo");
        }
        return modelTwo;
    }
}
