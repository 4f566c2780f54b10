/*
 * Registers CustomerWorkPkgUnautidValidator, but only for the entity named pmpd_customer_workpkg.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmc.pmpd.opplugin.workpackage.validator.CustomerWorkPkgUnautidValidator;

public class CustomerWorkPkgUnauditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Any other bill entity using this plugin gets no validator from it.
        if(StringUtils.equals("pmpd_customer_workpkg", this.billEntityType.getName())){
            e.addValidator(new CustomerWorkPkgUnautidValidator());
        }
    }
}
