/*
 * Adds fields to the set loaded for the bills before this operation runs, so its data packages
 * carry the creator, the administrators, the role entry rows, their sub-entry rows, the role
 * administrators and the distribution time.
 */
package kd.pmc.pmbd.opplugin.humanresources;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 人力资源策划单运营插件
 */
public class ProjectHumanResourcePlanningAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields not listed here can be missing from the bill the operation reads.
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("administrators");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("role");
		e.getFieldKeys().add("enterprisehmrespo");
		e.getFieldKeys().add("subentryentity");
		e.getFieldKeys().add("roleadministrators");
		e.getFieldKeys().add("distributiondatetime");
	}
}
