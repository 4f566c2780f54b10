/*
 * Loads the parent field and always registers CustomerWorkPkgAddSaveValidator. It adds
 * CustomerWorkPkgAddSubmitValidator only when the operation type in the metadata is "submit".
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.opplugin.workpackage.validator.CustomerWorkPkgAddSaveValidator;
import kd.pmc.pmpd.opplugin.workpackage.validator.CustomerWorkPkgAddSubmitValidator;

public class CustomerWorkPkgAddSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("parent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // For every other operation type, only the save validator is registered.
        String type = (String) this.operateMeta.get("type");
        e.addValidator(new CustomerWorkPkgAddSaveValidator());
        if(StringUtils.equals("submit", type)){
            e.addValidator(new CustomerWorkPkgAddSubmitValidator());
        }
    }
}
