/*
 * Rejects approach applications whose entry rows name equipment whose operator differs from the
 * header customer. A first pass gathers every non-zero equipment_id across all bills, so that one
 * query fetches the operator of each. A second pass compares each row's operator with its bill's
 * customer_id and reports the row by its 1-based position.
 */
package kd.pmc.pmpd.opplugin.standplan.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApproachApplicationValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] entities = getDataEntities();
        // 检修设备注册号PK 集合
        List<Object> materialPks = new ArrayList<>(entities.length * 3);
        // 检修设备注册号行->物料 PK
        for (ExtendedDataEntity entity : entities) {
            DynamicObject obj = entity.getDataEntity();
            // 明细 检修设备注册号
            DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long equipment = dynamicObject.getLong("equipment_id");
                if(equipment != 0L){
                    materialPks.add(equipment);
                }
            }
        }
        // When no row has equipment there is nothing to check, and the query is skipped.
        if (materialPks.isEmpty()) {
            return;
        }
        Map<Long, Long> materialOwnerInfo = queryMaterialOwnerInfo(materialPks);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject obj = entity.getDataEntity();
            // 客户
            long customer = obj.getLong("customer_id");
            // 明细 检修设备注册号
            DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
            // seq counts every row, including rows skipped for empty equipment, so the reported
            // number matches the row's position in the entry.
            int seq = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                seq++;
                long equipment = dynamicObject.getLong("equipment_id");
                if(equipment == 0L){
                    continue;
                }
                // Equipment with no mpdm_materialmtcinfo record gives null and is reported as an
                // error, the same as a differing operator.
                Long customerId = materialOwnerInfo.get(equipment);
                if (customerId != null && customer == customerId) {
                    continue;
                }
                addErrorMessage(entity, String.format(ResManager.loadKDString("进场信息 第%1$s行“检修设备注册号”的“营运方”不等于“客户”。",
                        "ApproachApplicationValidator_1", "mmc-pmdp-opplugin", new Object[0]), seq));
            }

        }

    }

    /**
     * Returns a map from equipment id to the id of its operator, built from column 0 (id) and
     * column 1 (operator) of the query.
     */
    public Map<Long, Long> queryMaterialOwnerInfo(List<Object> materialPks){
        QFilter qFilter = new QFilter("id","in", materialPks);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("mpdm_materialmtcinfo", "id,operator",
                qFilter.toArray());
        return dynamicObjects.stream().collect(Collectors.toMap(i -> i.getLong(0), i -> i.getLong(1)));
    }

}
