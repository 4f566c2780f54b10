/*
 * Re-estimates the work hours of resource plans named by bill number, working on their
 * pmpd_hour_estimate bills whose effectivestatus is not "2". Two steps are switched on separately
 * by Boolean.TRUE flags in customParams: running the getstandworkhour operation on those bills,
 * then loading the audited ones and handing them to WorkHourEstimateBillHelper for write-back. The
 * steps run in that order, so the write-back loads the bills after the operation has run on them.
 */
package kd.pmc.pmpd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pmc.pmpd.opplugin.helper.WorkHourEstimateBillHelper;

/**
 * This application's own service mmc/pmpd WorkingHourService, called by the resource plan save to
 * re-estimate the work hours of the given plans (by bill number): on the plans' estimate bills
 * (those not superseded) it runs the standard-work-hour operation (calculateStandardWorkHour) and
 * writes the audited bills' hours back to the plans (writebackToResourcePlan).
 */
public class WorkingHourService {

    private static final String ESTIMATE = "pmpd_hour_estimate";

    /**
     * The result always holds "success" and "billnos"; "messages" is added only when the operation
     * ran. For example, null or empty billNos return {success=true, billnos=null or []} without
     * any query.
     */
    public Map<String, Object> reestimate(List<String> billNos, Map<String, Object> customParams) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("billnos", billNos);
        if (billNos == null || billNos.isEmpty()) {
            return result;
        }
        // Both steps start from this filter: estimate bills of the given plan numbers, minus those
        // with effectivestatus "2".
        QFilter filter = new QFilter("resourceplan", "in", billNos).and(new QFilter("effectivestatus", "!=", "2"));
        if (isOn(customParams, "calculateStandardWorkHour")) {
            // All matching ids are gathered first so that the operation runs once over every bill.
            Object[] ids = QueryServiceHelper.query(ESTIMATE, "id", filter.toArray()).stream()
                    .map(row -> row.get("id")).toArray();
            // With no matching bills the operation is skipped, "success" stays true and no
            // "messages" key is set.
            if (ids.length > 0) {
                OperationResult opResult = OperationServiceHelper.executeOperate("getstandworkhour", ESTIMATE, ids, OperateOption.create());
                List<String> messages = new ArrayList<>();
                for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
                    messages.add(info.getMessage());
                }
                // The operation's own result replaces the initial true, and every error or
                // validation text is kept in order.
                result.put("success", opResult.isSuccess());
                result.put("messages", messages);
            }
        }
        // This step does not depend on the first flag and can run alone.
        if (isOn(customParams, "writebackToResourcePlan")) {
            DynamicObject[] audited = BusinessDataServiceHelper.load(ESTIMATE, String.join(",", WorkHourEstimateBillHelper.getSelectFields()),
                    filter.and(new QFilter("billstatus", "=", "C")).toArray());
            WorkHourEstimateBillHelper.writeBackWokrHourData(true, audited);
        }
        return result;
    }

    /**
     * Only a Boolean.TRUE value counts as on: a missing key, a null map or the string "true" all
     * leave the step off.
     */
    private static boolean isOn(Map<String, Object> customParams, String name) {
        return customParams != null && Boolean.TRUE.equals(customParams.get(name));
    }
}
