/*
 * Runs when a nosetotail record is saved and relinks approaches and resource plans to it. If a
 * stored version with the same id exists, the ids in its entries are collected first and their
 * nose ids are cleared. Then, for each incoming entry, the approach and the resource plan get this
 * record's id, and the plan also gets a day offset from getRowDiffDayMap. Clearing comes before
 * relinking. As a result, rows that were removed stay cleared, and rows that are kept end up
 * linked again.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.util.NoseToTailUtil;

public class NoseToTailSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    /**
     * 更新进场申请和资源计划业务日期
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 先判断是否有旧的数据，如果有，清除源对照数据
            Long pkValue = (Long) dataEntity.getPkValue();
            // For a record not yet stored this check is false, so the clearing step is skipped.
            boolean exists =
                QueryServiceHelper.exists("pmpd_nosetotail", new QFilter[]{new QFilter("id", "=", pkValue)});
            if (exists) {
                // Reads the stored version rather than the incoming one, so the collected ids are
                // the old links.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "pmpd_nosetotail");
                DynamicObjectCollection orginEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                List<Long> approchEntryIds = new ArrayList<>(orginEntity.size());
                List<Long> planIds = new ArrayList<>(orginEntity.size());
                for (DynamicObject object : orginEntity) {
                    approchEntryIds.add(object.getLong("approach_id"));
                    planIds.add(object.getLong("resourceplan_id"));
                }
                NoseToTailUtil.clearApprochNoseId(approchEntryIds);
                NoseToTailUtil.clearPlanNoseId(planIds);
            }
            DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection("entryentity");
            // 用Map缓存每行差值
            Map<Integer, Integer> rowDiffDayMap = getRowDiffDayMap(entity);
            // 更新资源计划与进场信息的首尾对照
            for (int i = 0; i < entity.size(); i++) {
                DynamicObject object = entity.get(i);
                Long approachId = object.getLong("approach_id");
                Long resourcePlanId = object.getLong("resourceplan_id");
                // Row 0 always gets offset 0, and row i takes the running total stored for row i -
                // 1.
                Integer diffDay = 0;
                if (i != 0) {
                    // 从缓存中直接获取差值，不触发数据库查询
                    diffDay = rowDiffDayMap.get(i - 1);
                }
                NoseToTailUtil.updateApprochNoseId(approachId, pkValue);
                NoseToTailUtil.updatePlanNoseId(resourcePlanId, pkValue, diffDay);
            }
        }
    }

    /**
     * 计算业务日期的累计差值
     * 第i行存储从第0行到第i行与下一行间隔调整的累计值，最后一行沿用上一行的值
     */
    private Map<Integer, Integer> getRowDiffDayMap(DynamicObjectCollection entity) {
        int size = entity.size();
        int diffDays = 0;
        Map<Integer, Integer> lineDiffMap = new HashMap<>(size); // 初始化容量，避免扩容开销
        for (int i = 0; i < size; i++) {
            if (i != size - 1) {
                int nextDays = entity.get(i).getInt("nextintervalday");
                DynamicObject beforePlan = entity.get(i).getDynamicObject("resourceplan");
                DynamicObject afterPlan = entity.get(i + 1).getDynamicObject("resourceplan");
                // If either neighbouring row has no resource plan, the running total carries over
                // unchanged.
                if (Objects.isNull(beforePlan) || Objects.isNull(afterPlan)) {
                    diffDays += 0;
                } else {
                    // The gap is what getDiffDay returns for the earlier plan's estideparttime and
                    // the later plan's estiapproachtime.
                    int planGapDays = NoseToTailUtil.getDiffDay(beforePlan.getDate("estideparttime"),
                        afterPlan.getDate("estiapproachtime"));
                    // Adds the configured interval minus the actual gap to the running total.
                    diffDays = nextDays - planGapDays + diffDays;
                }
            }
            lineDiffMap.put(i, diffDays);
        }
        return lineDiffMap;
    }
}
