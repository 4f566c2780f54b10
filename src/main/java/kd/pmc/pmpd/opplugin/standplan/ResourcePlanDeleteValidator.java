/*
 * Restricts deletion of resource plan entities whose pulishstatus equals
 * ResourcePublicStatusEnum.VERSION. For each such entity, it loads the referenced
 * mpdm_gantt_version record and reports an error unless the entity was created strictly after that
 * version. Entities with any other status are not checked.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.enums.ResourcePublicStatusEnum;

/**
 * 只可删除模拟版本新增的数据
 */
public class ResourcePlanDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject billObj = dataEntity.getDataEntity();
            String pulishstatus = billObj.getString("pulishstatus");
            // 仅在模拟版本时校验
            if (StringUtils.equals(pulishstatus, ResourcePublicStatusEnum.VERSION.getValue())) {
                long versionId = billObj.getLong("version.id");
                QFilter versionFilter = new QFilter("id", "=", versionId);
                // queryOne yields no record for a version id that is not found; the nonNull check
                // then lets the entity through without an error.
                DynamicObject dbVersion = QueryServiceHelper.queryOne("mpdm_gantt_version", "id, createtime",
                        versionFilter.toArray());
                // 版本创建之前已存在的数据不可删除
                if (Objects.nonNull(dbVersion)
                        && dbVersion.getDate("createtime").compareTo(billObj.getDate("createtime")) >= 0) {
                    // The comparison is greater-or-equal, so an entity whose createtime equals the
                    // version's createtime is treated as pre-existing and rejected.
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u53ea\u53ef\u5220\u9664\u6a21\u62df\u7248\u672c\u65b0\u589e\u7684\u6570\u636e\u3002", "ResourcePlanDeleteValidator_0",
                                    "mmc-pmpd-opplugin", new Object[0]));
                }
            }
        }
    }
}
