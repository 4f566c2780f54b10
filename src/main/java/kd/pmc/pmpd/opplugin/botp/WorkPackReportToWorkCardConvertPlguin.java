/*
 * Stamps each converted work card with the current organization as the creating org. It also sets
 * the customer and material type ids from the conversion option's variables customerId and
 * maintenanceModelId.
 */
package kd.pmc.pmpd.opplugin.botp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 工作包报告单转工单卡片转换插件
 */
public class WorkPackReportToWorkCardConvertPlguin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// 获取操作结束后的单据数据包
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		// 根据标识获取目标单据数据包
		ExtendedDataEntity[] targetEntities = targetExtDataEntitySet.FindByEntityKey("mpdm_mrocardroute");
		// The org and option values are read once and then applied to every target card.
		if (ArrayUtils.isNotEmpty(targetEntities)) {
			// 当前组织id
			long orgId = RequestContext.get().getOrgId();

			// A missing variable defaults to "0", so the card gets id 0.
			long customerId = Long.parseLong(this.getOption().getVariableValue("customerId", "0"));

			long maintenanceModelId = Long
					.parseLong(this.getOption().getVariableValue("maintenanceModelId", "0"));

			for (ExtendedDataEntity targetEntity : targetEntities) {
				// These values overwrite whatever the conversion rule mapped into these fields.
				targetEntity.setValue("createorg_id", orgId);
				
				targetEntity.setValue("customer_id", customerId);
				
				targetEntity.setValue("materialtype_id", maintenanceModelId);
			}
		}
	}
}
