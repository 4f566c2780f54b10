/*
 * Blocks unaudit of any task that another stored business task names as its parent. It runs an
 * existence query on "uptaskid" for each selected task and reports a blocked task by its bill
 * number.
 */
package kd.pmc.pmps.opplugin.businesstask.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessTaskUnAuditVal extends AbstractValidator {


    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            Object billPkId = rowDataEntity.getBillPkId();
            String billNo = rowDataEntity.getBillNo();
            // 存在以本任务为上级任务的子任务时不允许反审核
            QFilter qfilter = new QFilter("uptaskid", "=", billPkId);
            // The filter is on the parent id only, so a child in any bill status blocks the
            // operation.
            Boolean hasChildTask = QueryServiceHelper.exists("pmps_businesstask",
                    new QFilter[]{qfilter});
            if (hasChildTask){
                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("反审核失败！任务编号[%s]存在子任务不允许反审核。", "BusinessTaskUnAuditVal_0", "mmc-pmpd-opplugin", new Object[0]), billNo));
            }
        }
    }
}
