/*
 * Records an entrance for each selected resource plan before the operation transaction runs. Every
 * entity gets the current user, the current time, the ENTRANCE status and a real entry time from
 * the startDate variable. An existing real departure time is kept only if it still falls after the
 * new entry time, and in that case the real repair cycle is recomputed; then all entities are
 * saved. onPreparePropertys lists the fields touched here so that they are loaded.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.login.utils.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;

/**
 * 进场。
 */
public class ResourcePlanEntranceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operationtime");
        e.getFieldKeys().add("executestatus");
        e.getFieldKeys().add("realapproachtime");
        e.getFieldKeys().add("realdeparttime");
        e.getFieldKeys().add("realrepaircycle");
        e.getFieldKeys().add("constructionunit");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the entry time comes from the operation; the departure time is read from each
        // entity.
        String startDateStr = this.getOption().getVariableValue("startDate");
        Date start = DateUtils.parseDateTime(startDateStr, "yyyy-MM-dd HH:mm:ss");
        DynamicObject operator = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),
                "bos_user");
        for (DynamicObject row : e.getDataEntities()) {
            row.set("operator", operator);
            row.set("operationtime", new Date());
            row.set("executestatus", ExecuteStatusEnum.ENTRANCE.getValue());
            row.set("realapproachtime", start);
            // When no departure time is stored yet, realrepaircycle is left as it is.
            Date end = row.getDate("realdeparttime");
            // 结束时间不能小于等于开始时间
            if (end != null) {
                // A stored departure at or before the new entry is cleared and the cycle set to 0.
                // For an entry at 10:00 and a stored departure at 09:00, the departure is removed
                // and no cycle is computed.
                if (end.getTime() <= start.getTime()) {
                    row.set("realdeparttime", null);
                    row.set("realrepaircycle", 0);
                    continue;
                }
                DynamicObject constructionunit = row.getDynamicObject("constructionunit");
                // The same formula as the departure operation: milliseconds from entry to
                // departure, divided by the construction unit's enum value at scale 10, HALF_UP.
                BigDecimal dayhour = ConstructionUnitEnum.forValue(constructionunit.getString("number")).getValue();
                long cycle = end.getTime() - start.getTime();
                BigDecimal repaircycle = BigDecimal.valueOf(cycle).divide(dayhour, 10, RoundingMode.HALF_UP);
                row.set("realrepaircycle", repaircycle);
            }
        }
        // Entities that hit the continue branch are still saved, with their cleared departure and
        // zero cycle.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
