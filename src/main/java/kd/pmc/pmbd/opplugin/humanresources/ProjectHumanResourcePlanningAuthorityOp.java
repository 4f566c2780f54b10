/*
 * Guards an operation with an authority check. It asks for the creator, administrators and bill
 * number to be loaded, then registers a validator that rejects any bill whose creator and
 * administrators do not include the current user.
 */
package kd.pmc.pmbd.opplugin.humanresources;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmbd.validator.humanresources.ProjectHumanResourcePlanningAuthorityValidator;

/**
 * 人力资源策划单运营插件
 */
public class ProjectHumanResourcePlanningAuthorityOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validator reads these two fields from each bill, so they must be requested here.
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("administrators");
		e.getFieldKeys().add("billno");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Runs once per bill in the operation, so bills are accepted or rejected one by one.
		e.addValidator(new ProjectHumanResourcePlanningAuthorityValidator());
	}
}
