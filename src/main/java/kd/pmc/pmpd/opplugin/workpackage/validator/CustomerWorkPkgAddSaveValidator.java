/*
 * On save, rejects an already stored incremental bill when
 * WorkPackageServcieHelper.queryUnAuditPackage returns a positive count for its parent customer
 * work package. The bill's own id is passed along with the parent id. This keeps at most one
 * unaudited bill per package.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmps.business.workpackage.WorkPackageServcieHelper;

/**
 * 功能描述：客户工作包管理增量单，保存时控制任意时刻最多存在一张未审核单据
 */
public class CustomerWorkPkgAddSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            //新增的单据不校验
            long id = dataEntityObj.getLong("id");
            if(id==0)
                continue;

            //客户作业包主键
            long workpack = dataEntityObj.getLong("parent");
            // Both the parent id and this bill's id go to the query. Any count above zero fails
            // this bill.
            int count = WorkPackageServcieHelper.queryUnAuditPackage(workpack, id);
            if (count>0){
                this.addErrorMessage(dataEntity,ResManager
                        .loadKDString("只能存在一条未审核的客户工作包管理增量单。", "CustomerWorkPkgAddSaveValidator_0", "mmc-pmpd-opplugin", new Object[0]));
            }
        }
    }
}
