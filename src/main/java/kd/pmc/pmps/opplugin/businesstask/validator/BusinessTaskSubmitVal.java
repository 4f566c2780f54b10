/*
 * Before submission, checks each task that has a parent against that parent's planned dates,
 * re-reading both records from the database, and flags any task whose plan window is not contained
 * in the parent's.
 */
package kd.pmc.pmps.opplugin.businesstask.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessTaskSubmitVal extends AbstractValidator {


    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            Object billPkId = rowDataEntity.getBillPkId();
            String billNo = rowDataEntity.getBillNo();
            QFilter qfilter = new QFilter("id", "=", billPkId);
            DynamicObject obj = QueryServiceHelper.queryOne("pmps_businesstask", "planstartdate,planenddate,uptaskid",
                    new QFilter[]{qfilter});
            // Tasks with no stored record, or with parent id 0, are skipped.
            if (obj != null && obj.getLong("uptaskid") != 0){
                qfilter = new QFilter("id", "=", obj.getLong("uptaskid"));
                DynamicObject upObj = QueryServiceHelper.queryOne("pmps_businesstask", "planstartdate,planenddate",
                        new QFilter[]{qfilter});
                // 计划时间区间必须落在上级任务的计划时间区间内
                if (obj.getDate("planstartdate").getTime() < upObj.getDate("planstartdate").getTime() ||
                        obj.getDate("planenddate").getTime() > upObj.getDate("planenddate").getTime()) {
                    // The bounds are inclusive. A task planned from day 1 to day 10 under a parent
                    // planned from day 1 to day 10 passes, while ending on day 11 fails the end
                    // comparison.
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("提交失败！任务编号[%s]的计划时间区间必须在上级任务的计划时间区间内。", "BusinessTaskSubmitVal_0", "mmc-pmpd-opplugin", new Object[0]), billNo));
                }
            }
        }
    }
}
