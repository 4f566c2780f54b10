/*
 * Checks every entry row of an industry hour template. Each row's stage sub-rows must number
 * exactly the header's stage value, and their percentages must add up to one. The stage property
 * is read once from the first entity's type and applied to all entities, so the batch must be
 * non-empty and of a single type.
 */
package kd.pmc.pmpd.opplugin.workinghours.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

/**
 * 自定义的校验器，
 * <p>
 * 阶段工时校验
 */
public class StageWorkHourTemplateSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {

        DynamicObjectType dt = this.getDataEntities()[0].getDataEntity().getDynamicObjectType();
        DynamicProperty stageProp = dt.getProperty("stage");

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The stage value is read through the property accessor and converted to int by the
            // wrapper.
            int stage = ObjectConverterWrapper.getInt(stageProp.getValueFast(dataEntity));
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            int entryentitySize = entryentity.size();
            for (int i = 0; i < entryentitySize; i++) {
                DynamicObject entry = entryentity.get(i);
                DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                // The count and the sum are checked separately, so one row can get two messages.
                // The row number shown is one-based.
                if (subEntryEntity.size() != stage) {
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”第%2$d行，“%3$s”的行数需要等于“%4$s”值。", "StageWorkHourTemplateSubmitValidator_1", "mmc-pmpd-opplugin", new Object[0]), entryentity
                                    .getDynamicObjectType().getDisplayName()
                                    .toString(), i + 1,
                            subEntryEntity
                                    .getDynamicObjectType().getDisplayName()
                                    .toString(),
                            stageProp.getDisplayName()
                                    .toString()));
                }
                // Percentages are fractions: 0.3, 0.3 and 0.4 add up to 1.0 and pass, while 0.3,
                // 0.3 and 0.3 add up to 0.9 and fail.
                BigDecimal summary = subEntryEntity.stream().map(dynamicObject -> dynamicObject.getBigDecimal("stage_percentage")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // compareTo ignores scale, so 1.00 counts as equal to 1, which equals would not.
                if (BigDecimal.ONE.compareTo(summary) != 0) {
                    // The message shows the required total as 100, and %% prints a literal percent
                    // sign.
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“行业工时”第%1$d行，“阶段工时”的工时占比之和需要等于%2$d%%。", "StageWorkHourTemplateSubmitValidator_0", "mmc-pmpd-opplugin", new Object[0]), i + 1, 100));
                }
            }
        }
    }
}
