package kd.pmc.pmpd.opplugin.workinghours;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 工时估算单 删除
 * 
 */
public class WorkHourEsimateBillDeleteOp extends AbstractOperationServicePlugIn {

 
}
