/*
 * Registers the customer work package delete validator with this operation, so each deletion is
 * checked before it proceeds.
 */
package kd.pmc.pmpd.opplugin.customer.workpkg;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class CustomerWorkPKGManageDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CustomerWorkPKGManageDeleteValidator());
    }
}
