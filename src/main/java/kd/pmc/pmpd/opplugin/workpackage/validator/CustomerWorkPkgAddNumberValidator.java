/*
 * Rejects an operation when the related customer work package already has incremental bills
 * counted by WorkPackageServcieHelper.countPushPkg. It collects one work package id per entity and
 * sends them in a single query on the entity's database route. It then adds an error to each
 * entity whose count is positive.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmps.business.workpackage.WorkPackageServcieHelper;

/**
 * 功能描述：校验只能存在一条未审核的客户工作包管理增量单
 */
public class CustomerWorkPkgAddNumberValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String entityKey = this.getEntityKey();
        String workpackfield = "id";
        // On the customer work package itself, its own "id" is the package key. On any other
        // entity, the "parent" field points at the package.
        if (!StringUtils.equals("pmpd_customer_workpkg", entityKey)) {
            workpackfield = "parent";
        }
        // The lambda below needs an effectively final copy of the chosen field name.
        String finalWorkpackField = workpackfield;
        List<Object> workPackIdList = Stream.of(dataEntities).map(dataEntity -> dataEntity.getDataEntity().get(finalWorkpackField)).collect(Collectors.toList());
        DBRoute route = DBRoute.of(EntityMetadataCache.getDataEntityType(entityKey).getDBRouteKey());
        // A single query covers every entity. The third argument is false here, while the customer
        // work package unaudit check passes true.
        Map<Long, Integer> pushCounts = WorkPackageServcieHelper.countPushPkg(route, workPackIdList, false);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            Long id = dataEntityObj.getLong(finalWorkpackField);
            Integer count = pushCounts.get(id);
            // An absent key or a zero count passes. For example, a count of 1 means another
            // incremental bill exists, so this one fails.
            if (count == null || count <= 0) {
                continue;
            }
            this.addErrorMessage(dataEntity, ResManager
                    .loadKDString("只能存在一条未审核的客户工作包管理增量单。", "CustomerWorkPkgAddNumberValidator_0", "mmc-pmpd-opplugin", new Object[0]));
        }
    }

}
