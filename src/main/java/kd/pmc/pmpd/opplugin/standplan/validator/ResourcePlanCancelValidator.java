/*
 * Checks that switching work-hour estimation on or off is meaningful for each resource plan. For
 * "uncancelestimate" it reports an error when isestimate is already true. For "cancelestimate" it
 * reports an error when isestimate is already false, or when an estimate bill refers to the plan.
 * Any other operation key adds no errors.
 */
package kd.pmc.pmpd.opplugin.standplan.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ResourcePlanCancelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Both key tests run for each entity; only one can match, because the operation has a
            // single key.
            if (getOperateKey().equals("uncancelestimate")) {
                if (data.getBoolean("isestimate")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该检修主资源计划已经启用工时估算，无需再次启用。",
                            "ResourcePlanCancelValidator_0", "mmc-pmpd-opplugin", new Object[0]));
                }
            }
            if (getOperateKey().equals("cancelestimate")) {
                // 判断是否启用工时估算
                if (!data.getBoolean("isestimate")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该检修主资源计划已经取消工时估算，无需再次取消。",
                            "ResourcePlanCancelValidator_1", "mmc-pmpd-opplugin", new Object[0]));
                } else {
                    // 是否存在工时估算单
                    String billno = data.getString("billno");
                    // The estimate bill's resourceplan field is matched against the plan's bill
                    // number, not its id, and one match is enough to block the cancel.
                    if (QueryServiceHelper.exists("pmpd_hour_estimate", new QFilter("resourceplan", "=", billno).toArray())) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("该检修主资源计划已经存在工时估算单，如需取消，请先删除工时估算单后再操作。",
                                "ResourcePlanCancelValidator_2", "mmc-pmpd-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
