/*
 * Blocks submission of a template whose expiration date is not later than its effective date.
 */
package kd.pmc.pmpd.opplugin.workinghours.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 自定义的校验器，
 * <p>
 * 提交校验：失效日期需大于生效日期
 */
public class WorkHourTemplateSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            Date effectiveDate = dataEntity.getDate("effectivedate");
            Date expirationDate = dataEntity.getDate("expirationdate");
            // When either date is empty, the dates are not compared and no error is raised.
            if (effectiveDate != null && expirationDate != null) {
                // Equal dates fail as well, because the same day in both fields gives compareTo 0.
                if (effectiveDate.compareTo(expirationDate) >= 0) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("“失效日期”需大于“生效日期”。", "WorkHourTemplateSubmitValidator_0", "mmc-pmpd-opplugin", new Object[0]));
                }
            }
        }
    }
}
