/*
 * Checks a batch of execution work packages for deletion, grouped by name. For each name it
 * collects the selected supplement numbers and entities. One call then fetches the largest stored
 * supplement number per name under the management id. A name whose selected numbers are not
 * continuous gets one error on the first entity. A name whose selection lacks the stored maximum
 * gets an error on each of its entities, so packages must be deleted from the highest supplement
 * down.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 功能描述：删除时校验-执行工作包
 */
public class ExecuteWorkPackDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        Map<String, List<Integer>> name2SupplementNoMap = new HashMap<>(16);
        Map<String, List<ExtendedDataEntity>> name2DataEntitiesMap = new HashMap<>(16);
        // 默认所有的数据都是属于本管理二级的
        long manageId = dataEntities[0].getDataEntity().getLong("manageid");

        // Duplicate names merge into one group, which keeps their supplement numbers and entities
        // together.
        for (ExtendedDataEntity item : dataEntities) {
            DynamicObject dataEntity = item.getDataEntity();
            String workPackName = dataEntity.getString("name");
            List<Integer> supplementNos = name2SupplementNoMap.computeIfAbsent(workPackName, key -> new ArrayList<>(10));
            Integer supplementNo = dataEntity.getInt("supplement");
            supplementNos.add(supplementNo);

            List<ExtendedDataEntity> list = name2DataEntitiesMap.computeIfAbsent(workPackName, key -> new ArrayList<>(10));
            list.add(item);
        }

        // One lookup covers every name in the batch.
        Map<String, Integer> name2MaxSupplementNo = WorkPackImportUtils.getName2MaxSupplementNo(
                "pmpd_exec_workpack", manageId, name2SupplementNoMap.keySet());

        for (Map.Entry<String, List<Integer>> item : name2SupplementNoMap.entrySet()) {
            String name = item.getKey();
            List<Integer> supplementNos = item.getValue();
            if (!WorkPackageUtils.verifyContinuity(supplementNos)) {
                // Bill numbers are left out because the message concerns a whole name group. It is
                // attached to dataEntities[0] whichever name failed.
                setAddBillNoForContent(false);
                this.addErrorMessage(dataEntities[0],
                        String.format(ResManager.loadKDString("“%1$s”为“%2$s”的数据中，“%3$s”不连续。", "ExecuteWorkPackDeleteValidator_0", "mmc-pmpd-opplugin", new Object[0]),
                                LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "name"), name,
                                LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "supplement")));
            }
            Integer maxSupplementNo = name2MaxSupplementNo.get(name);
            // For example, selected numbers 4 and 5 with stored maximum 5 pass. Selected 3 and 4
            // fail. If the name has no stored maximum, contains(null) is false, so the check
            // fails.
            if (!supplementNos.contains(maxSupplementNo)) {
                // Here each error is tied to its own bill, so bill numbers are included.
                setAddBillNoForContent(true);
                List<ExtendedDataEntity> list = name2DataEntitiesMap.getOrDefault(name, Collections.emptyList());
                for (ExtendedDataEntity extendedDataEntity : list) {
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("请先删除最大“%s”的数据。", "ExecuteWorkPackDeleteValidator_1", "mmc-pmpd-opplugin", new Object[0]),
                            LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "supplement")));
                }
            }
        }
    }

}
