/*
 * After the operation's transaction, sets the effective status of each bill linked to a resource
 * plan from the operation key.
 */
package kd.pmc.pmpd.opplugin.workinghours;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 工时估算单 关联资源计划时更新生效状态
 * 
 */
public class WorkHourEsimateBillWriteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("resourceplanid");
		fieldKeys.add("effectivestatus");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		for (DynamicObject obj : e.getDataEntities()) {
			// Bills with no resource plan (id 0) are left unchanged. For linked bills, audit gives
			// "1" and every other key, unaudit included, gives "0".
			long rsid = obj.getLong("resourceplanid");
			if (rsid > 0) {
				if ("audit".equals(e.getOperationKey())) {
					obj.set("effectivestatus", "1");
				} else {
					obj.set("effectivestatus", "0");
				}
			}
		}
	}
}
