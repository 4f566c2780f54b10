/*
 * Rejects each resource plan whose repair equipment, when set, is not owned by the plan's
 * customer. The equipment ids of all plans are gathered first so that the inherited owner lookup
 * runs once for the whole batch. Each plan's customer id is then compared with the owner id mapped
 * to its equipment.
 */
package kd.pmc.pmpd.opplugin.standplan.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 资源计划校验
 * 
 */
public class ResourcePlanValidator extends ApproachApplicationValidator {
	@Override
	public void validate() {

		ExtendedDataEntity[] entities = getDataEntities();
		// Plans with an equipment id of 0 have no equipment, so they are left out of the lookup
		// and are never checked below.
		List<Object> materialPks = Arrays.stream(entities).filter(i -> i.getDataEntity().getLong("overdevice_id") != 0)
				.map(i -> i.getDataEntity().get("overdevice_id")).collect(Collectors.toList());

		Map<Long, Long> materialOwnerInfo = queryMaterialOwnerInfo(materialPks);
		for (ExtendedDataEntity entity : entities) {
			DynamicObject object = entity.getDataEntity();
			long customer = object.getLong("customer_id");
			long equipment = object.getLong("overdevice_id");
			if (equipment != 0) {
				Long customerId = materialOwnerInfo.get(equipment);
				// Equipment that is missing from the lookup map counts as a mismatch and gets the
				// error.
				if (customerId == null || customer != customerId) {
					addErrorMessage(entity, ResManager.loadKDString("“检修设备注册号”的“营运方”不等于“客户”。",
							"ResourcePlanValidator_0", "mmc-pmpd-opplugin"));
				}
			}
		}

	}

}
