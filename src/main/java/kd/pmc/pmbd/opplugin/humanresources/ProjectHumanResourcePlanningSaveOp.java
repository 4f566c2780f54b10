/*
 * Guards saving with one validator. It first requests the creator, the administrators, the entry
 * rows with their sub-entries, the role administrators and the distribution time. The validator
 * then checks that the user may save and that the sub-entry rows are complete.
 */
package kd.pmc.pmbd.opplugin.humanresources;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmbd.validator.humanresources.ProjectHumanResourcePlanningSaveValidator;

/**
 * 人力资源策划单运营插件
 */
public class ProjectHumanResourcePlanningSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("administrators");
		// The entry rows feed two checks in the save validator: the role-administrator lookup and
		// the sub-entry check.
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("subentryentity");
		e.getFieldKeys().add("roleadministrators");
		e.getFieldKeys().add("distributiondatetime");
		e.getFieldKeys().add("billno");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ProjectHumanResourcePlanningSaveValidator());
	}
}
