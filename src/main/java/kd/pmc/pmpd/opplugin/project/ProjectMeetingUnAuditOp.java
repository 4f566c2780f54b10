/*
 * Registers the validator that rejects unauditing a project approval meeting bill while downstream
 * bills are linked to it; the plug-in adds no other logic.
 */
package kd.pmc.pmpd.opplugin.project;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmc.pmpd.opplugin.project.validator.ProjectMeetingUnAuditValidator;

/**
 * 项目立项会反审核
 */
public class ProjectMeetingUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProjectMeetingUnAuditValidator());
    }
}
