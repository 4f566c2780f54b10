/*
 * Submit operation for resource plan bills: it loads the head and entry start and end fields plus
 * work-center, section, nose-to-tail, publish-status and bill-number fields, and registers only
 * the date validator.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.common.consts.ResourcePlanConst;

public class ResourcePlanSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // A subset of the save operation's field list; any field a submit validator reads must be
        // added here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(ResourcePlanConst.HEAD_STARTDATETIME_KEYS);
        fieldKeys.addAll(ResourcePlanConst.HEAD_ENDDATETIME_KEYS);
        fieldKeys.addAll(ResourcePlanConst.ENTRY_STARTDATETIME_KEYS);
        fieldKeys.addAll(ResourcePlanConst.ENTRY_ENDDATETIME_KEYS);
        fieldKeys.add("mianworkcenter");
        fieldKeys.add( "sectionresource");
        fieldKeys.add( "timelength");
        fieldKeys.add( "workcenter");
        fieldKeys.add( "isnosetotail");
        fieldKeys.add( "pulishstatus");
        fieldKeys.add( "nosetotail");
        fieldKeys.add( "billno");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Unlike save, submit never adds the restrain or import validator.
        e.addValidator(new ResourcePlanDateValidator());
    }

}
