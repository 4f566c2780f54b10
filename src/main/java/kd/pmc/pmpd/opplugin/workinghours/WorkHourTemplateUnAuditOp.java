package kd.pmc.pmpd.opplugin.workinghours;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 行业/工作区域工时 反审核插件
 * 
 */
public class WorkHourTemplateUnAuditOp extends AbstractOperationServicePlugIn {

}
