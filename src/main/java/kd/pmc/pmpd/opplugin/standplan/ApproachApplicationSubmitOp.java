/*
 * Submit plugin for the approach application. It registers the date validator on every submit.
 * Before the transaction, it copies each bill's number and customer onto every entry row, then
 * fills durations that are empty or zero. Both steps read and write the data entities passed in,
 * so the field list prepared here must name every field they touch.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;

/**
 * @description: 进场申请提交操作插件
 */
public class ApproachApplicationSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Lists the fields read by the validator and by the transaction step, including segment times
     * and the copied header values, so they are loaded for the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("equipment");
        fieldKeys.add("model");
        fieldKeys.add("starttime");
        fieldKeys.add("endtime");
        fieldKeys.add("segmentstarttime");
        fieldKeys.add("segmentendtime");
        fieldKeys.add("billno");
        fieldKeys.add("entryentity");
        fieldKeys.add("headno");
        fieldKeys.add("customer");
        fieldKeys.add("entrycustomer");
        fieldKeys.add("durationunit");
        fieldKeys.add("unitlength");
        fieldKeys.add("duration");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This validator runs on every submit, whereas the save plugin adds its validator only for
        // imports.
        e.addValidator(new ApproachApplicationDateValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            DynamicObject customer = dataEntity.getDynamicObject("customer");
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // Every row takes the header's bill number and customer, and any values already on
                // the row are overwritten.
                entry.set("headno", billNo);
                entry.set("entrycustomer", customer);
            }
            // Runs once per bill after the copy, over that bill's entry rows.
            caclTrt(entryEntity);
        }
    }

    /**
     * Same rule as the save plugin: only null or zero durations of rows with both times are
     * computed, at scale unitlength, or 10 when it is 0, rounded HALF_UP.
     */
    private void caclTrt(DynamicObjectCollection entrys) {
        for (DynamicObject entry : entrys) {
            BigDecimal duration = entry.getBigDecimal("duration");
            // A row with a nonzero duration keeps it, even if its times have since changed.
            if (duration != null && duration.compareTo(BigDecimal.ZERO) != 0) {
                continue;
            }
            Date startTime = entry.getDate("starttime");
            Date endTime = entry.getDate("endtime");
            // A row without both times has no duration to compute.
            if (startTime == null || endTime == null) {
                continue;
            }
            DynamicObject unit = entry.getDynamicObject("durationunit");
            // An end time earlier than the start time gives a negative gap, and so a negative
            // duration.
            long dValue = endTime.getTime() - startTime.getTime();
            ConstructionUnitEnum durationUnit = getUnitEnum(unit);
            // A unitlength of 2 gives two decimal places; 0 falls back to ten places.
            int unitlength = entry.getInt("unitlength");
            duration = BigDecimal.valueOf(dValue)
                    .divide(durationUnit.getValue(), unitlength == 0 ? 10 : unitlength, RoundingMode.HALF_UP);
            entry.set("duration", duration);
        }
    }

    private ConstructionUnitEnum getUnitEnum(DynamicObject unit) {
        // A missing unit, or one of another number, falls back to days.
        return ConstructionUnitEnum.forValueOrDay(unit == null ? null : unit.getString("number"));
    }
}
