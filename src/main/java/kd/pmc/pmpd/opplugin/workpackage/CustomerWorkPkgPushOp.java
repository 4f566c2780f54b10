/*
 * Registers CustomerWorkPkgAddNumberValidator as the only validator and adds no fields to the
 * loaded set.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmc.pmpd.opplugin.workpackage.validator.CustomerWorkPkgAddNumberValidator;

public class CustomerWorkPkgPushOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CustomerWorkPkgAddNumberValidator());
    }
}
