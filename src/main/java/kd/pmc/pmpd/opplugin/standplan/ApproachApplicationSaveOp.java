package kd.pmc.pmpd.opplugin.standplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;
import kd.pmc.pmpd.opplugin.standplan.validator.ApproachApplicationValidator;

/**
 * @description: 进场申请单保存操作插件
 */
public class ApproachApplicationSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields that the duration calculation reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("customer");
        fieldKeys.add("equipment");
        fieldKeys.add("starttime");
        fieldKeys.add("endtime");
        fieldKeys.add("durationunit");
        fieldKeys.add("unitlength");
        fieldKeys.add("duration");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        RefObject<String> result = new RefObject<>();
        // 是执行的导入任务才触发
        if (operateOption.tryGetVariableValue("importtag_of_datasource", result) || operateOption.tryGetVariableValue(
                "importtype", result)) {
            e.addValidator(new ApproachApplicationValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        caclTrt(e);
    }

    /**
     * Fills duration only when it is null or zero and both times are set; a value already entered
     * is kept. Duration is the gap in milliseconds divided by the unit's value, rounded HALF_UP.
     * Scale is unitlength, or 10 when unitlength is 0. For example, 36,000,000 ms over a unit
     * value of 3,600,000 at scale 2 gives 10.00.
     */
    private void caclTrt(BeginOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                BigDecimal duration = entry.getBigDecimal("duration");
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
                long dValue = endTime.getTime() - startTime.getTime();
                ConstructionUnitEnum durationUnit = getUnitEnum(unit);
                int unitlength = entry.getInt("unitlength");
                duration = BigDecimal.valueOf(dValue)
                        .divide(durationUnit.getValue(), unitlength == 0 ? 10 : unitlength,
                                RoundingMode.HALF_UP);
                entry.set("duration", duration);
            }
        }
    }



    private ConstructionUnitEnum getUnitEnum(DynamicObject unit) {
        // A row with no duration unit, or one of another number, is counted in days.
        return ConstructionUnitEnum.forValueOrDay(unit == null ? null : unit.getString("number"));
    }
}
