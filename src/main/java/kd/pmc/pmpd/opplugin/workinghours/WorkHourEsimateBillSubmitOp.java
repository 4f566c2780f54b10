package kd.pmc.pmpd.opplugin.workinghours;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 工时估算单 提交
 * 
 */
public class WorkHourEsimateBillSubmitOp extends AbstractOperationServicePlugIn {

}
