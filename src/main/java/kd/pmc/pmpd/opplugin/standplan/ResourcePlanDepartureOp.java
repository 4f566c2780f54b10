/*
 * Records a departure for each selected resource plan before the operation transaction runs. It
 * reads the startDate and endDate operation variables and stamps every entity with the current
 * user, the current time, the DEPARTURE status and both real times. It derives the real repair
 * cycle from those times and the construction unit, then saves all entities in one call.
 * onPreparePropertys must list every field written or read here so that they are loaded onto the
 * entities.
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
 * 离场。
 */
public class ResourcePlanDepartureOp extends AbstractOperationServicePlugIn {

    /**
     * constructionunit is loaded because its number selects the divisor for the repair cycle.
     */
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
        String startDateStr = this.getOption().getVariableValue("startDate");
        // Both variables are parsed with the same yyyy-MM-dd HH:mm:ss pattern, and the parsed
        // values are shared by every entity in the batch.
        Date start = DateUtils.parseDateTime(startDateStr, "yyyy-MM-dd HH:mm:ss");
        String endDateStr = this.getOption().getVariableValue("endDate");
        Date end = DateUtils.parseDateTime(endDateStr, "yyyy-MM-dd HH:mm:ss");
        // The user is loaded once and set on every entity.
        DynamicObject operator = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),
                "bos_user");
        for (DynamicObject row : e.getDataEntities()) {
            row.set("operator", operator);
            row.set("operationtime", new Date());
            row.set("executestatus", ExecuteStatusEnum.DEPARTURE.getValue());
            row.set("realapproachtime", start);
            row.set("realdeparttime", end);
            DynamicObject constructionunit = row.getDynamicObject("constructionunit");
            // The divisor comes from ConstructionUnitEnum, keyed by the construction unit's
            // number.
            BigDecimal dayhour = ConstructionUnitEnum.forValue(constructionunit.getString("number")).getValue();
            long cycle = end.getTime() - start.getTime();
            // The millisecond span is divided at scale 10 with HALF_UP. For example, a 7200000 ms
            // span with a divisor of 3600000 gives 2.0000000000.
            BigDecimal repaircycle = BigDecimal.valueOf(cycle).divide(dayhour, 10, RoundingMode.HALF_UP);
            row.set("realrepaircycle", repaircycle);
        }
        // The save is issued explicitly here, so the values set above are persisted for all
        // entities in one call.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
