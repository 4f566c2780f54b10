/*
 * Registers BusinessTaskAuditVal with the operation this plugin is bound to, so its parent-task
 * status check runs on each processed entity.
 */
package kd.pmc.pmps.opplugin.businesstask;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmc.pmps.opplugin.businesstask.validator.BusinessTaskAuditVal;

public class BusinessTaskAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BusinessTaskAuditVal());
    }
}
