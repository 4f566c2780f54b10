/*
 * Rejects unaudit of each bill that has any downstream bill linked to it, looking up the links for
 * the whole batch in one call.
 */
package kd.pmc.pmpd.opplugin.project.validator;

import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ProjectMeetingUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        // Collects the ids of all bills in the batch, so link-down nodes are loaded once rather
        // than once per bill.
        Long[] sIds = Stream.of(entities).map(i -> i.getDataEntity().getLong("id")).toArray(Long[]::new);
        // 查找所有单据下游单据
        Map<Long, BFRowLinkDownNode> linkDownNodeMap = BFTrackerServiceHelper.loadBillLinkDownNodes(getEntityKey(), sIds, false);

        for (ExtendedDataEntity entity : entities) {
            Long id = entity.getDataEntity().getLong("id");
            BFRowLinkDownNode node = linkDownNodeMap.get(id);
            // A missing node means no downstream link for this bill, so it passes; any node,
            // whatever it contains, records the error.
            if (node != null) {
                // 判断是否存在下游业务单据,存在则不允许反审核
                addErrorMessage(entity, ResManager.loadKDString("反审核失败，存在下游项目任务清单。", "ProjectMeetingUnAuditValidator_0",
                        "mmc-pmpd-opplugin", new Object[0]));
            }
        }
    }
}
