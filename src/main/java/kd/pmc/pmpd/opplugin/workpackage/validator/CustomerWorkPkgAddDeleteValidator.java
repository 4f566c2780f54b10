/*
 * Blocks deletion of each customer work package incremental bill whose "write" flag is true and
 * adds a localized error to it. Bills with the flag false pass with no message.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 功能描述：删除时校验-客户工作包管理增量单
 */
public class CustomerWorkPkgAddDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            boolean write = dataEntityObj.getBoolean("write");
            // A true flag means the bill has already been written back, so deleting it is refused.
            if (write){
                this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("已经反写过不能删除。", "CustomerWorkPkgAddDeleteValidator_0", "mmc-pmpd-opplugin", new Object[0]));
            }
        }

    }

}
