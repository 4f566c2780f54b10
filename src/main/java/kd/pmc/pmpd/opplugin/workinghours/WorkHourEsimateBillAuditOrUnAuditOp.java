/*
 * On audit or unaudit of hour estimate bills, passes the bills to the helper's write-back and then
 * switches their effective status and bill status. The bills are then saved again. The added field
 * keys make those statuses and the helper's fields available on the loaded bills, and the
 * registered validator checks the bills before this runs.
 */
package kd.pmc.pmpd.opplugin.workinghours;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.opplugin.helper.WorkHourEstimateBillHelper;
import kd.pmc.pmpd.opplugin.workinghours.validator.WorkHourEsimateBillGenericValidator;

/**
 * 工时估算单 审核/反审核
 * 
 */
public class WorkHourEsimateBillAuditOrUnAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields not listed here are not loaded onto the bills handed to later events, so the
		// statuses set below and the helper's fields must be requested.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("isfromtemplate");
		fieldKeys.add("effectivestatus");
		fieldKeys.add("billstatus");
		fieldKeys.addAll(WorkHourEstimateBillHelper.getSelectFields());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new WorkHourEsimateBillGenericValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Any operation key other than audit or unaudit leaves both flags false, so the bills
		// themselves are not saved.
		boolean isAdd = "audit".equals(e.getOperationKey());
		boolean isunaudit = "unaudit".equals(e.getOperationKey());
		// The write-back runs before the statuses change, and gets true only for audit; unaudit
		// passes false.
		WorkHourEstimateBillHelper.writeBackWokrHourData(isAdd, e.getDataEntities());

		for (DynamicObject dyobj : e.getDataEntities()) {
			// Audit sets effective status "1" and bill status "C"; unaudit sets them back to "0"
			// and "A".
			if (isAdd) {
				dyobj.set("effectivestatus", "1");
				dyobj.set("billstatus", "C");
			} else if (isunaudit) {
				dyobj.set("effectivestatus", "0");
				dyobj.set("billstatus", "A");
			}

		}
		// The values set in this late event are written out with an explicit update.
		if (isAdd || isunaudit) {
			SaveServiceHelper.update(e.getDataEntities());
		}
	}
}
