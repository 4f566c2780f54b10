/*
 * Refuses to unaudit a customer work package when WorkPackageServcieHelper.countPushPkg reports
 * incremental bills pushed from it. The primary keys of all entities are sent in one query on the
 * entity's database route with the flag true. Each entity whose count is positive gets an error.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmps.business.workpackage.WorkPackageServcieHelper;

/**
 * 功能描述：存在下推生成增量单的，不允许反审核
 */
public class CustomerWorkPkgUnautidValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Object> workPackIdList = Stream.of(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
        DBRoute route = DBRoute.of(EntityMetadataCache.getDataEntityType(this.getEntityKey()).getDBRouteKey());
        Map<Long, Integer> pushCounts = WorkPackageServcieHelper.countPushPkg(route, workPackIdList, true);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            Long id = dataEntityObj.getLong("id");
            Integer count = pushCounts.get(id);
            // An absent or zero count means nothing has been pushed down from this package, so it
            // may be unaudited.
            if (count == null || count <= 0) {
                continue;
            }
            this.addErrorMessage(dataEntity, ResManager
                    .loadKDString("存在下推的客户工作包不能反审核。", "CustomerWorkPkgUnautidValidator_0", "mmc-pmpd-opplugin", new Object[0]));
        }
    }
}
