/*
 * Rejects an operation, bill by bill, when the current user is neither the bill's creator nor one
 * of its administrators. validate walks every data entity, pulls these two values and passes them
 * to isAuthority. isAuthority compares them with the request's user id through the shared helper.
 * On failure it attaches a localized message that names the user and the running operation.
 */
package kd.pmc.pmbd.validator.humanresources;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmbd.common.util.ProjectHumanResourcePlanningUtil;

public class ProjectHumanResourcePlanningAuthorityValidator extends AbstractValidator {

	public void validate() {
		for (ExtendedDataEntity extend : this.getDataEntities()) {
			// 获取实体数据包
			DynamicObject dyncObj = extend.getDataEntity();
			// 获取创建人
			DynamicObject creator = dyncObj.getDynamicObject("creator");
			// 获取管理员
			DynamicObjectCollection administrators = dyncObj.getDynamicObjectCollection("administrators");
			// Each bill is checked on its own; one failure does not stop the loop.
			isAuthority(extend, creator, administrators);
		}
	}

	/**
	 * 判断当前操作用户是否具有权限
	 */
	private void isAuthority(ExtendedDataEntity extend, DynamicObject creator,
			DynamicObjectCollection administrators) {
		// The user comes from the current request, so the same id is compared against every bill
		// in the batch.
		String userId = RequestContext.get().getUserId();
		// 用户不是负责人，不允许操作
		if (!(ProjectHumanResourcePlanningUtil.isAuthority(userId, creator)
				|| ProjectHumanResourcePlanningUtil.isAuthority(userId, administrators))) {
			// The message is two localized fragments around the user name, then the operation name
			// and a full stop. For user Li running 审核 it reads 用户【Li】不是负责人,不允许审核。
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append(ResManager.loadKDString("用户【", "ProjectHumanResourcePlanningAuthorityValidator_0",
					"mmc-pmpd-opplugin", new Object[0]));
			errorMsg.append(RequestContext.get().getUserName());
			errorMsg.append(ResManager.loadKDString("】不是负责人,不允许", "ProjectHumanResourcePlanningAuthorityValidator_1",
					"mmc-pmpd-opplugin", new Object[0]));
			errorMsg.append(this.getOperationName());
			errorMsg.append("。");
			// The error is bound to this bill only, so other bills in the same batch can still
			// pass.
			addErrorMessage(extend, errorMsg.toString());
		}
	}
}
