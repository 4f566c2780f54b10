/*
 * Fills derived fields on each converted resource plan. It turns the repair cycle into days using
 * the plan's construction unit and stores a rounded-up whole value. It marks the first repair row
 * as the main work center when that row has a section resource. It also copies the work scope's
 * detail items into that row, both as rows and as one joined text. A plan with no repair rows
 * keeps only the cycle fields. A plan with no work scope, or with an empty detail list, skips the
 * detail copy. A static helper converts a time span into a chosen unit.
 */
package kd.pmc.pmpd.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;

public class ApproachApplicationToResourcePlanConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] resourcePlans = targetExtDataEntitySet.FindByEntityKey("pmpd_resourceplan");
        for (ExtendedDataEntity resourcePlan : resourcePlans) {
            DynamicObject dataEntity = resourcePlan.getDataEntity();
            // 第一步、计算维修周期
            BigDecimal duration = dataEntity.getBigDecimal("repaircycle");

            // The number of decimal places for the day conversion; it is not used when the unit is
            // already days.
            int scale = dataEntity.getInt("unitlength");
            DynamicObject durationUnit = dataEntity.getDynamicObject("constructionunit");
            // A plan without a unit, or with a unit of another number, is counted in days.
            ConstructionUnitEnum unitEnum = ConstructionUnitEnum.forValueOrDay(durationUnit == null ? null : durationUnit.getString("number"));
            //换算为天数
            BigDecimal dayValue = unitEnum == ConstructionUnitEnum.DAY ? duration :
                    duration.multiply(unitEnum.getValue()).divide(ConstructionUnitEnum.DAY.getValue(), scale, RoundingMode.HALF_UP);
            // This rounds the raw cycle in its own unit upward, not the day value, so 2.1 hours
            // stores 3.
            dataEntity.set("repaircycleroundup", duration.setScale(0, RoundingMode.UP).intValue());

            dataEntity.set("repaircycleday", dayValue);


            DynamicObject workscope = dataEntity.getDynamicObject("workscope");
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry_repair");
            if (CollectionUtils.isEmpty(entry)) {
                continue;
            }

            // Only the first repair row gets the main work center flag and the work scope details.
            DynamicObject entryData = entry.get(0);
            Object workcenter = entryData.get("sectionresource");
            if (workcenter != null) {
                entryData.set("mianworkcenter", true);
            }

            //工作内容明细
            if (workscope == null) {
                continue;
            }
            DynamicObjectCollection workcatedetails = workscope.getDynamicObjectCollection("workcatedetails");
            if (workcatedetails.isEmpty()) {
                continue;
            }
            // The separator between detail names: with ',' and details A and B, workspdetails
            // becomes A,B.
            String symble = workscope.getString("combosymbol");
            DynamicObjectCollection wkdtls = entryData.getDynamicObjectCollection("workscopedetail");
            StringJoiner details = new StringJoiner(symble);
            for (DynamicObject workcatedetail : workcatedetails) {
                DynamicObject detail = workcatedetail.getDynamicObject("fbasedataid");
                details.add(detail.getString("name"));
                // Each detail also adds a row to the first repair row's workscopedetail
                // collection, setting both the object and its id. Existing rows are kept.
                DynamicObject wkdtl = wkdtls.addNew();
                wkdtl.set("fbasedataid", detail);
                wkdtl.set("fbasedataid_id", workcatedetail.get("fbasedataid_id"));
            }
            entryData.set("workspdetails", details.toString());
        }

    }

    /**
     * Divides the millisecond gap (end minus start) by the unit's value, rounded half up to the
     * given scale. Returns null if either date is missing. When the end comes before the start,
     * the result is negative.
     */
    public static BigDecimal calculateDurationValue(Date startDateTime, Date endDateTime, int scale,
                                                    ConstructionUnitEnum unit) {
        if (startDateTime != null && endDateTime != null) {
            long dValue = endDateTime.getTime() - startDateTime.getTime();
            return BigDecimal.valueOf(dValue).divide(unit.getValue(), scale, RoundingMode.HALF_UP);
        }
        return null;
    }
}
