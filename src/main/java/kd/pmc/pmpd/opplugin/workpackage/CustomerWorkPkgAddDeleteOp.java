/*
 * Loads the write flag and registers CustomerWorkPkgAddDeleteValidator as this operation's only
 * validator.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.opplugin.workpackage.validator.CustomerWorkPkgAddDeleteValidator;

public class CustomerWorkPkgAddDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // CustomerWorkPkgAddAuditOp sets this flag to true during audit.
        e.getFieldKeys().add("write");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CustomerWorkPkgAddDeleteValidator());
    }
}
