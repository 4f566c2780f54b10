/*
 * For each task being processed, reads its parent id ("uptaskid") from the database. When there is
 * a parent whose bill status is "A" or "B", it records an error naming the task's bill number.
 */
package kd.pmc.pmps.opplugin.businesstask.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessTaskAuditVal extends AbstractValidator {


    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            Object billPkId = rowDataEntity.getBillPkId();
            String billNo = rowDataEntity.getBillNo();
            QFilter qfilter = new QFilter("id", "=", billPkId);
            // The parent id comes from the stored record looked up by primary key, not from the
            // in-memory entity, so it is the last saved value.
            DynamicObject obj = QueryServiceHelper.queryOne("pmps_businesstask", "uptaskid",
                    new QFilter[]{qfilter});
            // A parent id of 0 means there is no parent, and such tasks pass without the second
            // query.
            if (obj.getLong("uptaskid") != 0){
                qfilter = new QFilter("id", "=", obj.getLong("uptaskid"));
                DynamicObject upObj = QueryServiceHelper.queryOne("pmps_businesstask", "billstatus",
                        new QFilter[]{qfilter});
                if ("A".equals(upObj.getString("billstatus")) || "B".equals(upObj.getString("billstatus"))){
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("提交失败！任务编号[%s]的上级任务必须已审核完成。", "BusinessTaskAuditVal_0", "mmc-pmpd-opplugin", new Object[0]), billNo));
                }
            }
        }
    }
}
