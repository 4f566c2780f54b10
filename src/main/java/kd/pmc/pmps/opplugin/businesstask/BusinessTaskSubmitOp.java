/*
 * Registers BusinessTaskSubmitVal with the operation this plugin is bound to, so its planned-date
 * containment check runs on each processed entity.
 */
package kd.pmc.pmps.opplugin.businesstask;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmc.pmps.opplugin.businesstask.validator.BusinessTaskSubmitVal;

public class BusinessTaskSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BusinessTaskSubmitVal());
    }
}
