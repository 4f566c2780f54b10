/*
 * Checks each bill on save in two independent steps. The first asks whether the current user is
 * the creator, an administrator, or a role administrator on some entry row. The second asks
 * whether the entry rows' sub-entries pass the helper's required-person check. Both steps run for
 * every bill, so one bill can collect two errors.
 */
package kd.pmc.pmbd.validator.humanresources;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmbd.common.util.ProjectHumanResourcePlanningUtil;

public class ProjectHumanResourcePlanningSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.getDataEntities()) {
			// 获取实体数据包
			DynamicObject dyncObj = extend.getDataEntity();
			// 获取创建人
			DynamicObject creator = dyncObj.getDynamicObject("creator");
			// 获取管理员
			DynamicObjectCollection administrators = dyncObj.getDynamicObjectCollection("administrators");
			// 获取行基础信息
			DynamicObjectCollection roleEntityColl = dyncObj.getDynamicObjectCollection("entryentity");
			// The entry rows are passed in because a role administrator on any row may also save.
			isAuthority(extend, roleEntityColl, creator, administrators);
			
			// 判断行基础子分录人员是否必录
			Map<Boolean, String> sussess = ProjectHumanResourcePlanningUtil
					.checkSubentryEntity(roleEntityColl);
			// The helper returns a map keyed by success. Only a value under false counts as an
			// error, and that value is the message. A null map, or one with no false key, means
			// the rows passed.
			if (sussess != null && sussess.get(false) != null) {
				this.addErrorMessage(extend, sussess.get(false));
			}
		}
	}

	/**
	 * 判断当前操作用户是否具有权限
	 */
	private void isAuthority(ExtendedDataEntity extend, DynamicObjectCollection roleEntityColl, DynamicObject creator,
			DynamicObjectCollection administrators) {
		// Saving is allowed if any one of three holds: the user is the creator, an administrator,
		// or appears in the non-empty result of the role-administrator lookup on the entry rows.
		String userId = RequestContext.get().getUserId();
		// 用户不是项目负责人和项目行基础信息中配置负责人，不允许操作
		if (!(ProjectHumanResourcePlanningUtil.isAuthority(userId, creator)
				|| ProjectHumanResourcePlanningUtil.isAuthority(userId, administrators)
				|| !ProjectHumanResourcePlanningUtil.getIsRoleAdministrators(roleEntityColl, userId).isEmpty())) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append(ResManager.loadKDString("用户【", "ProjectHumanResourcePlanningSaveValidator_0",
					"mmc-pmpd-opplugin", new Object[0]));
			errorMsg.append(RequestContext.get().getUserName());
			errorMsg.append(ResManager.loadKDString("】不是负责人,不允许保存。", "ProjectHumanResourcePlanningSaveValidator_1",
					"mmc-pmpd-opplugin", new Object[0]));
			// The message is fixed to saving, unlike the authority validator, which appends the
			// operation name.
			this.addErrorMessage(extend, errorMsg.toString());
		}
	}
}
