/*
 * Loads the parent and the status fields of the offer and execute entries, then registers
 * CustomerWorkPkgAddNumberValidator followed by CustomerWorkPkgAddUnauditValidator.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.opplugin.workpackage.validator.CustomerWorkPkgAddNumberValidator;
import kd.pmc.pmpd.opplugin.workpackage.validator.CustomerWorkPkgAddUnauditValidator;

public class CustomerWorkPkgAddUnauditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("parent");
        // Entry fields are given as entry key plus field key, and execute fields carry the "exe"
        // prefix.
        fieldKeys.add("offerentry.pkgstatus");
        fieldKeys.add("executeentry.exepkgstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CustomerWorkPkgAddNumberValidator());
        e.addValidator(new CustomerWorkPkgAddUnauditValidator());
    }


}
