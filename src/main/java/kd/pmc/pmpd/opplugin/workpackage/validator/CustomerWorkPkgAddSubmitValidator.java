/*
 * On submit, requires each incremental bill to have at least one row in either the quote entry
 * "offerentry" or the execution entry "executeentry". A bill with neither gets a localized error.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 功能描述：提交-客户工作包管理增量单
 */
public class CustomerWorkPkgAddSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            DynamicObjectCollection offerentry = dataEntityObj.getDynamicObjectCollection("offerentry");
            DynamicObjectCollection executeentry = dataEntityObj.getDynamicObjectCollection("executeentry");
            boolean notNull = true;
            // The bill fails only when both entries are empty. For example, 0 quote rows and 2
            // execution rows passes. notNull is just the negation of this test.
            if ((offerentry.size() == 0 &&  executeentry.size()==0)) {
                notNull = false;
            }
            if (!notNull) {
                this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("”报价工作包“和”执行工作包“中至少存在一条数据。", "CustomerWorkPkgAddSubmitValidator_0", "mmc-pmpd-opplugin", new Object[0]));
            }
        }
    }

}
