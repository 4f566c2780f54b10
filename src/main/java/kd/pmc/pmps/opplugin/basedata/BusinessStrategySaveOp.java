/*
 * Registers BusinessStrategySaveValidator on the business strategy's operation, so that every
 * entry whose update type is automatic must name a related event.
 */
package kd.pmc.pmps.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmc.pmps.opplugin.basedata.validator.BusinessStrategySaveValidator;

/**
 * 营销策略保存时:更新方式为自动时,关联事件必录
 * 
 *
 */
public class BusinessStrategySaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		//判断营销
		e.addValidator(new BusinessStrategySaveValidator());
	}

	
}
