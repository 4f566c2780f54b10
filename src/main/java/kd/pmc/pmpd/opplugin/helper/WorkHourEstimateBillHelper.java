/*
 * Copies work-hour estimates from estimate bills onto resource plans, or wipes that data from the
 * plans. writeBackWokrHourData keys each bill by its "resourceplan" value and loads the plans
 * whose billno matches. Depending on isAdd, it either overwrites the plans' hour totals and their
 * three daily entry collections from the bill or resets them to empty and zero. All loaded plans
 * are then saved in one call. getSelectFields lists the estimate-bill keys this copy reads.
 */
package kd.pmc.pmpd.opplugin.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public final class WorkHourEstimateBillHelper {

    /**
     * A null or empty array returns at once without loading or saving anything. With isAdd false,
     * the bills are only used to find which plans to reset.
     */
    public static void writeBackWokrHourData(boolean isAdd, DynamicObject[] estimatedBillArray) {
        if (ArrayUtils.isEmpty(estimatedBillArray)) {
            return;
        }

        // If several bills share a resource plan number, the merge keeps the first in array order
        // and ignores the rest. For example, bills A then B both naming plan "RP1" leave only A in
        // the map.
        Map<String, DynamicObject> resourcePlanNo2EstimatedBill
                = Arrays.stream(estimatedBillArray)
                .collect(Collectors.toMap(
                        dynamicObject -> dynamicObject.getString("resourceplan"),
                        dynamicObject -> dynamicObject,
                        (first, later) -> first));

        // Plans are matched on billno against the bills' "resourceplan" strings, so a bill naming
        // no existing plan loads nothing for it.
        DynamicObject[] resourcePlanArray = loadResourcePlan(resourcePlanNo2EstimatedBill.keySet().toArray());

        // Both branches change the loaded plans only in memory; nothing persists until the save
        // below.
        if (isAdd) {
            // write back work hour data 2 resource plan
            addWorkHourData2ResourcePlan(resourcePlanNo2EstimatedBill, resourcePlanArray);
        } else {
            // remove the work hours summary data & set predicted project man-hours 0
            removeWorkHourData4ResourcePlan(resourcePlanArray);
        }

        // The save is skipped when no matching plan was found.
        if (ArrayUtils.isNotEmpty(resourcePlanArray)) {
            SaveServiceHelper.save(resourcePlanArray);
        }
    }

    /**
     * Every loaded plan is reset: the three hour entry collections are emptied, hour totals become
     * zero, the type is cleared and estimatebill_id becomes 0, which detaches the plan from any
     * estimate bill.
     */
    private static void removeWorkHourData4ResourcePlan(DynamicObject[] resourcePlanArray) {
        for (DynamicObject resourcePlan : resourcePlanArray) {
            DynamicObjectCollection collection = resourcePlan.getDynamicObjectCollection("entry_workhour");
            collection.clear();
            collection = resourcePlan.getDynamicObjectCollection("entry_standard_workhour");
            collection.clear();
            collection = resourcePlan.getDynamicObjectCollection("entry_report_workhour");
            collection.clear();

            resourcePlan.set("sale_routineworkhour", BigDecimal.ZERO);
            resourcePlan.set("sale_nonroutineworkhour", BigDecimal.ZERO);
            resourcePlan.set("routineworkhours", BigDecimal.ZERO);
            resourcePlan.set("nonroutineworkhours", BigDecimal.ZERO);
            resourcePlan.set("salehours", BigDecimal.ZERO);
            resourcePlan.set("workhourtype", null);

            // predicted project man-hours
            resourcePlan.set("estimatebill_id", 0L);
            resourcePlan.set("forecasthours", BigDecimal.ZERO);

            resourcePlan.set("dayavghours", BigDecimal.ZERO);
        }
    }

    /**
     * Several loaded plans can share one billno, so they are grouped, and each plan in a group
     * receives the same bill's data.
     */
    private static void addWorkHourData2ResourcePlan(Map<String, DynamicObject> resourcePlanNo2EstimatedBill,
            DynamicObject[] resourcePlanArray) {

        Map<String, List<DynamicObject>> resourcePlanMap = Arrays.stream(resourcePlanArray)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("billno")));

        for (Map.Entry<String, DynamicObject> entry : resourcePlanNo2EstimatedBill.entrySet()) {
            String resourcePlanNo = entry.getKey();
            List<DynamicObject> resourcePlans = resourcePlanMap.get(resourcePlanNo);
            // A bill whose plan number matched no loaded plan is skipped.
            if (CollectionUtils.isEmpty(resourcePlans)) {
                continue;
            }

            DynamicObject workHourEstimateBill = entry.getValue();

            // Header values are read once per bill and reused for every plan in its group.
            BigDecimal saleRoutineWorkHour = workHourEstimateBill.getBigDecimal("salesrouthours");
            BigDecimal saleNonRoutineWorkHour = workHourEstimateBill.getBigDecimal("salesnorouthours");
            BigDecimal totalSaleWorkHour = workHourEstimateBill.getBigDecimal("tsaleshours");
            BigDecimal totalRoutineWorkHour = workHourEstimateBill.getBigDecimal("totalroutworkhour");
            BigDecimal totalNonRoutineWorkHour = workHourEstimateBill.getBigDecimal("totalnoroutworkhour");
            BigDecimal totoalEstimateWorkHour = workHourEstimateBill.getBigDecimal("totalestimateworkhour");
            // 日均时长
            BigDecimal dayAvgHours = workHourEstimateBill.getBigDecimal("dayavghours");

            String workHourType = workHourEstimateBill.getString("workhourtype");

            // The bill's primary key is stored on the plan as estimatebill_id, linking the plan to
            // the bill it was filled from.
            Object estimateBillPkValue = workHourEstimateBill.getPkValue();
            for (DynamicObject resourcePlan : resourcePlans) {

                DynamicObjectCollection estimateWorkHourCollection = resourcePlan.getDynamicObjectCollection(
                        "entry_workhour");
                // The collections are cleared before copying, so repeated write-backs replace rows
                // instead of appending duplicates.
                estimateWorkHourCollection.clear();

                DynamicObjectCollection standardWorkHourCollection = resourcePlan.getDynamicObjectCollection(
                        "entry_standard_workhour");
                standardWorkHourCollection.clear();

                DynamicObjectCollection reportWorkHourCollection = resourcePlan.getDynamicObjectCollection(
                        "entry_report_workhour");
                reportWorkHourCollection.clear();

                // Each helper below copies one of the bill's summary collections into the matching
                // plan collection just cleared.
                wirteBackEstimateWorkHourData(estimateWorkHourCollection, workHourEstimateBill);

                wirteBackStandardWorkHourData(standardWorkHourCollection, workHourEstimateBill);

                wirteBackReportWorkHourData(reportWorkHourCollection, workHourEstimateBill);

                resourcePlan.set("sale_routineworkhour", saleRoutineWorkHour);//初步预计正常工时
                resourcePlan.set("sale_nonroutineworkhour", saleNonRoutineWorkHour);//初步预计非正常工时
                resourcePlan.set("routineworkhours", totalRoutineWorkHour);//正常工时总和
                resourcePlan.set("nonroutineworkhours", totalNonRoutineWorkHour);//非正常工时总和
                resourcePlan.set("salehours", totalSaleWorkHour);//总预计工时

                resourcePlan.set("workhourtype", workHourType);//工时类型

                // predicted project man-hours
                resourcePlan.set("estimatebill_id", estimateBillPkValue);
                resourcePlan.set("forecasthours", totoalEstimateWorkHour);

                // 日均时长
                resourcePlan.set("dayavghours", dayAvgHours);
            }
        }
    }

    /**
     * Copies each row of r_entryentity_summary into entry_report_workhour. seq is the collection
     * size after addNew, so on a cleared collection the rows get 1, 2, 3 and so on in source
     * order.
     */
    private static void wirteBackReportWorkHourData(DynamicObjectCollection reportWorkHourCollection,
            DynamicObject estimatedBill) {
        for (DynamicObject workHourEntry : estimatedBill.getDynamicObjectCollection("r_entryentity_summary")) {
            DynamicObject dynamicObject = reportWorkHourCollection.addNew();
            dynamicObject.set("seq", reportWorkHourCollection.size());
            dynamicObject.set("report_date", workHourEntry.getDate("r_summary_date"));
            dynamicObject.set("report_workhour", workHourEntry.getBigDecimal("r_summary_workhour"));
        }
    }

    /**
     * Copies each row of entryentity_summary into entry_workhour under the same field names. seq
     * is numbered from 1 the same way as in the report copy.
     */
    private static void wirteBackEstimateWorkHourData(DynamicObjectCollection estimateWorkHourCollection,
            DynamicObject estimatedBill) {
        for (DynamicObject estimateWorkHourEntry : estimatedBill.getDynamicObjectCollection("entryentity_summary")) {
            DynamicObject dynamicObject = estimateWorkHourCollection.addNew();
            dynamicObject.set("seq", estimateWorkHourCollection.size());
            dynamicObject.set("summary_date", estimateWorkHourEntry.getDate("summary_date"));
            dynamicObject.set("summary_workhour", estimateWorkHourEntry.getBigDecimal("summary_workhour"));

            dynamicObject.set("summary_earlyworkhour",
                    estimateWorkHourEntry.getBigDecimal("summary_earlyworkhour"));
            dynamicObject.set("summary_midworkhour", estimateWorkHourEntry.getBigDecimal("summary_midworkhour"));
            dynamicObject.set("summary_lateworkhour", estimateWorkHourEntry.getBigDecimal("summary_lateworkhour"));
        }
    }

    /**
     * Copies each row of s_entryentity_summary into entry_standard_workhour, mapping each
     * s_summary_ field to its standard_ counterpart. seq is numbered from 1 as in the other
     * copies.
     */
    private static void wirteBackStandardWorkHourData(DynamicObjectCollection standardWorkHourCollection,
            DynamicObject estimatedBill) {
        for (DynamicObject standardWorkHourEntry : estimatedBill.getDynamicObjectCollection("s_entryentity_summary")) {
            DynamicObject dynamicObject = standardWorkHourCollection.addNew();
            dynamicObject.set("seq", standardWorkHourCollection.size());
            dynamicObject.set("standard_date", standardWorkHourEntry.getDate("s_summary_date"));
            dynamicObject.set("standard_workhour", standardWorkHourEntry.getBigDecimal("s_summary_workhour"));

            dynamicObject.set("standard_earlyworkhour",
                    standardWorkHourEntry.getBigDecimal("s_summary_earlyworkhour"));
            dynamicObject.set("standard_midworkhour", standardWorkHourEntry.getBigDecimal("s_summary_midworkhour"));
            dynamicObject.set("standard_lateworkhour", standardWorkHourEntry.getBigDecimal("s_summary_lateworkhour"));
        }
    }

    /**
     * Loads plan objects that carry only the listed header and entry fields. These cover every
     * field that either branch sets, so the save writes back the data that was changed.
     */
    private static DynamicObject[] loadResourcePlan(Object[] resourcePlanNoArray) {
        String selectFields =
                "billno, estimatebill_id, forecasthours, sale_routineworkhour, sale_nonroutineworkhour, "
                        + "routineworkhours, nonroutineworkhours, salehours, workhourtype, routineworkhours,"
                        + " dayavghours, "
                        + "entry_workhour.seq, entry_workhour.summary_date, entry_workhour.summary_workhour, "
                        + "entry_workhour.summary_earlyworkhour, entry_workhour.summary_midworkhour, "
                        + "entry_workhour.summary_lateworkhour, "
                        + "entry_standard_workhour.seq, entry_standard_workhour.standard_date, "
                        + "entry_standard_workhour.standard_workhour, "
                        + "entry_standard_workhour.standard_earlyworkhour, "
                        + "entry_standard_workhour.standard_midworkhour, "
                        + "entry_standard_workhour.standard_lateworkhour,"
                        + " entry_report_workhour.seq, entry_report_workhour.report_date, "
                        + "entry_report_workhour.report_workhour";

        // The array holds the distinct plan numbers from the map keys. Because the bill array was
        // not empty, it always holds at least one number.
        QFilter[] filters = new QFilter[] {new QFilter("billno", "in", resourcePlanNoArray)};

        return BusinessDataServiceHelper.load("pmpd_resourceplan", selectFields, filters);
    }

    /**
     * Builds a new mutable list on each call, so a caller can add keys without affecting other
     * callers. The 21 keys match the expected size given below.
     */
    public static List<String> getSelectFields() {
        List<String> fieldKeys = Lists.newArrayListWithExpectedSize(21);
        fieldKeys.add("resourceplan");
        fieldKeys.add("salesrouthours");
        fieldKeys.add("salesnorouthours");
        fieldKeys.add("totalroutworkhour");
        fieldKeys.add("totalnoroutworkhour");
        fieldKeys.add("totalestimateworkhour");
        fieldKeys.add("tsaleshours");
        fieldKeys.add("workhourtype");
        // 日均时长
        fieldKeys.add("dayavghours");

        // 下面是汇总过的数据
        fieldKeys.add("summary_date");
        fieldKeys.add("summary_workhour");
        fieldKeys.add("summary_earlyworkhour");
        fieldKeys.add("summary_midworkhour");
        fieldKeys.add("summary_lateworkhour");

        // The s_ keys are the fields read by the standard work-hour copy.
        fieldKeys.add("s_summary_date");
        fieldKeys.add("s_summary_workhour");
        fieldKeys.add("s_summary_earlyworkhour");
        fieldKeys.add("s_summary_midworkhour");
        fieldKeys.add("s_summary_lateworkhour");

        // The r_ keys are the two fields read by the report work-hour copy.
        fieldKeys.add("r_summary_date");
        fieldKeys.add("r_summary_workhour");

        return fieldKeys;
    }
}
