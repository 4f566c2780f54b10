/*
 * Checks the time fields of resource plan bills and adds one error message for each violation it
 * finds, rather than stopping at the first one. For each entity, validate first checks three
 * header start/end pairs through verifyDateSeq. Only when both estimated times are present does it
 * go on to the milestone rows (verifyMilestoneTime with validateTime) and to the repair-site rows.
 * The repair-site rows are walked in collection order to check that each occupancy period is
 * filled and ordered, follows the previous one without a gap, and lines up with the estimated
 * entry and departure times. validateDateEqual does that alignment to the minute.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 资源计划时间校验
 */
public class ResourcePlanDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is checked on its own, and errors accumulate on it, so one bill can get
        // several messages from a single pass.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject billObj = dataEntity.getDataEntity();
            // 预计离场时间需大于预计进场时间。
            verifyDateSeq(dataEntity, billObj, "estiapproachtime", "estideparttime",
                    ResManager.loadKDString("\u201c\u9884\u8ba1\u79bb\u573a\u65f6\u95f4\u201d\u9700\u5927\u4e8e\u201c\u9884\u8ba1\u8fdb\u573a\u65f6\u95f4\u201d\u3002", "ResourcePlanDateValidator_0",
                            "mmc-pmpd-opplugin", new Object[0]));

            // 实际离场时间需大于实际进场时间。
            verifyDateSeq(dataEntity, billObj, "realapproachtime", "realdeparttime",
                    ResManager.loadKDString("\u201c\u5b9e\u9645\u79bb\u573a\u65f6\u95f4\u201d\u9700\u5927\u4e8e\u201c\u5b9e\u9645\u8fdb\u573a\u65f6\u95f4\u201d\u3002", "ResourcePlanDateValidator_1",
                            "mmc-pmpd-opplugin", new Object[0]));

            // 预计完工时间需大于预计开工时间。
            verifyDateSeq(dataEntity, billObj, "preapproachtime", "predeparttime",
                    ResManager.loadKDString("\u201c\u9884\u8ba1\u5b8c\u5de5\u65f6\u95f4\u201d\u9700\u5927\u4e8e\u201c\u9884\u8ba1\u5f00\u5de5\u65f6\u95f4\u201d\u3002", "ResourcePlanDateValidator_2",
                            "mmc-pmpd-opplugin", new Object[0]));

            Date approachtime = billObj.getDate("estiapproachtime");
            Date departtime = billObj.getDate("estideparttime");
            // 计划时间不能为空
            if (approachtime == null || departtime == null) {
                // The milestone and repair-site checks both need the two estimated bounds, so they
                // are skipped when either bound is missing; the header ordering checks above have
                // already run by this point.
                continue;
            }

            // 里程碑时间处理
            verifyMilestoneTime(dataEntity, approachtime, departtime, billObj.getDynamicObjectCollection("milestoneentry"));

            // 检修场地时间处理
            DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("entry_repair");
            BigDecimal plantimeinv = BigDecimal.ZERO;
            // sectionIndex always equals ic + 1 and is the 1-based row number put into the
            // messages.
            int sectionIndex = 0;
            // workcenterFlag becomes true once any row has a sectionresource, and mainWordcenter
            // once any row is flagged main. Both are read only after the loop, by the two
            // header-level checks.
            boolean workcenterFlag = false;
            boolean mainWordcenter = false;
            // 计划主要工作中心
            DynamicObject wcBill = billObj.getDynamicObject("workcenter");
            // Holds the end time of the last row whose start and end were both filled. A row with
            // a missing time does not update it, so the next row's continuity is measured against
            // the last complete row.
            Date wcEndTime = null;
            int sectionCount = billEntrys.size();
            for (int ic = 0; ic < sectionCount; ic++) {
                DynamicObject billEntry = billEntrys.get(ic);
                sectionIndex++;
                Date sectionStartTime = billEntry.getDate("sectionstarttime");
                Date sectionEndTime = billEntry.getDate("sectionendtime");
                boolean mainwordcenter = billEntry.getBoolean("mianworkcenter");
                // 分段占用工作中心
                DynamicObject sectionResource = billEntry.getDynamicObject("sectionresource");
                if (sectionResource != null) {
                    workcenterFlag = true;
                }

                // 主要工作中心分录必须填写分段占用工作中心
                if (mainwordcenter) {
                    // A main row without a resource is reported here but still counts as main, so
                    // the error at the end about a missing main work center does not also fire for
                    // it.
                    if (sectionResource == null) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("\u201c\u68c0\u4fee\u573a\u5730\u65f6\u95f4\u201d\u7b2c%d\u884c, \u4e3b\u8981\u5de5\u4f5c\u4e2d\u5fc3\u7684\u201c\u5206\u6bb5\u5360\u7528\u5de5\u4f5c\u4e2d\u5fc3\u201d\u4e3a\u7a7a\u3002", "ResourcePlanDateValidator_15",
                                        "mmc-pmpd-opplugin", new Object[0]),
                                sectionIndex));
                    }
                    mainWordcenter = true;
                }
                plantimeinv = plantimeinv.add(billEntry.getBigDecimal("timelength"));
                // When either time is missing, this is the only error for the row: ordering,
                // continuity, alignment and the real-time check are all skipped.
                if (sectionStartTime == null || sectionEndTime == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "\u201c\u68c0\u4fee\u573a\u5730\u65f6\u95f4\u201d\u7b2c%d\u884c, \u201c\u5206\u6bb5\u5360\u7528\u5f00\u59cb\u65f6\u95f4\u201d\u6216\u201c\u5206\u6bb5\u5360\u7528\u7ed3\u675f\u65f6\u95f4\u201d\u4e3a\u7a7a\u3002", "ResourcePlanDateValidator_8",
                            "mmc-pmpd-opplugin", new Object[0]), sectionIndex));
                } else {
                    // Equal start and end times fail too, so each period must have a length
                    // greater than zero.
                    if (sectionStartTime.compareTo(sectionEndTime) >= 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "\u201c\u68c0\u4fee\u573a\u5730\u65f6\u95f4\u201d\u7b2c%d\u884c, \u201c\u5206\u6bb5\u5360\u7528\u7ed3\u675f\u65f6\u95f4\u201d\u9700\u5927\u4e8e\u201c\u5206\u6bb5\u5360\u7528\u5f00\u59cb\u65f6\u95f4\u201d\u3002", "ResourcePlanDateValidator_3",
                                "mmc-pmpd-opplugin", new Object[0]), sectionIndex));
                    }
                    // The continuity check only runs from the second complete row on, because
                    // wcEndTime is null before that. The start must be strictly after the previous
                    // end and at most 60000 ms later. For a previous end of 10:00:00, a start of
                    // 10:00:30 passes, 10:00:00 fails (not after), and 10:02:00 fails (120000 ms
                    // gap).
                    if (sectionStartTime != null && wcEndTime != null) {
                        // 占用时间要连续
                        if (sectionStartTime.compareTo(wcEndTime) <= 0
                                || sectionStartTime.getTime() - wcEndTime.getTime() > 60000) {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("\u201c\u68c0\u4fee\u573a\u5730\u65f6\u95f4\u201d\u7b2c%1$d\u3001%2$d\u884c\u7684\u5206\u6bb5\u5360\u7528\u65f6\u95f4\u4e0d\u8fde\u7eed\u3002",
                                            "ResourcePlanDateValidator_25", "mmc-pmpd-opplugin", new Object[0]),
                                    sectionIndex - 1, sectionIndex));
                        }
                    }
                    // 场地第一行开始时间要等于预计进场时间
                    if (ic == 0 && sectionStartTime != null && !validateDateEqual(sectionStartTime, approachtime)) {
                        // Only the first row of the collection is aligned with approachtime. If
                        // that row lacks a time, the flow goes to the missing-time branch and no
                        // row is compared. The comparison ignores seconds.
                        addErrorMessage(dataEntity, String.format(ResManager
                                .loadKDString("\u7b2c%d\u884c\u201c\u5206\u6bb5\u5360\u7528\u5f00\u59cb\u65f6\u95f4\u201d\u4e0d\u7b49\u4e8e\u201c\u9884\u8ba1\u8fdb\u573a\u65f6\u95f4\u201d\u3002", "ResourcePlanDateValidator_23",
                                        "mmc-pmpd-opplugin", new Object[0]),
                                sectionIndex));
                    }
                    // 场地最后一行结束时间要等于预计离场时间
                    if (ic == sectionCount - 1 && sectionEndTime != null
                            && !validateDateEqual(sectionEndTime, departtime)) {
                        // Likewise, only the last collection row is aligned with departtime, to
                        // the minute.
                        addErrorMessage(dataEntity, String.format(ResManager
                                .loadKDString("\u7b2c%d\u884c\u201c\u5206\u6bb5\u5360\u7528\u7ed3\u675f\u65f6\u95f4\u201d\u4e0d\u7b49\u4e8e\u201c\u9884\u8ba1\u79bb\u573a\u65f6\u95f4\u201d\u3002", "ResourcePlanDateValidator_24",
                                        "mmc-pmpd-opplugin", new Object[0]),
                                sectionIndex));
                    }
                    // Updated after the checks, so the next iteration compares its start against
                    // this row's end.
                    wcEndTime = sectionEndTime;

                    // The message is formatted with the row number before the call. The real
                    // occupancy times are compared only when both are present.
                    verifyDateSeq(dataEntity, billEntry, "realstarttime", "realendtime",
                            String.format(
                                    ResManager.loadKDString("\u201c\u68c0\u4fee\u573a\u5730\u65f6\u95f4\u201d\u7b2c%d\u884c, \u201c\u5b9e\u9645\u5360\u7528\u7ed3\u675f\u65f6\u95f4\u201d\u9700\u5927\u4e8e\u201c\u5b9e\u9645\u5360\u7528\u5f00\u59cb\u65f6\u95f4\u201d\u3002",
                                            "ResourcePlanDateValidator_6", "mmc-pmpd-opplugin", new Object[0]),
                                    sectionIndex));
                }
            }
            // 填写了检修场地，请维护主要工作中心
            if (workcenterFlag && !mainWordcenter) {
                // Fires when at least one row names a work center but no row is flagged as main.
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("\u201c\u68c0\u4fee\u573a\u5730\u65f6\u95f4\u201d\u8bf7\u7ef4\u62a4\u4e3b\u8981\u5de5\u4f5c\u4e2d\u5fc3\u3002", "ResourcePlanDateValidator_19",
                                "mmc-pmpd-opplugin", new Object[0]));
            }
            // 检修工作中心与主要工作中心一致
            if (!workcenterFlag && wcBill != null) {
                // Fires when the header has a workcenter but no row names one, including when the
                // repair-site collection is empty.
                addErrorMessage(dataEntity, ResManager.loadKDString("\u201c\u68c0\u4fee\u5de5\u4f5c\u4e2d\u5fc3\u201d\u4e0e\u4e3b\u8981\u5de5\u4f5c\u4e2d\u5fc3\u4e0d\u4e00\u81f4\u3002",
                        "ResourcePlanDateValidator_20", "mmc-pmpd-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Compares year, month, day, hour and minute in the default time zone and ignores seconds and
     * milliseconds, so 08:00:59 matches 08:00:00. Callers pass only non-null dates.
     */
    private boolean validateDateEqual(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
                && calendar1.get(Calendar.HOUR_OF_DAY) == calendar2.get(Calendar.HOUR_OF_DAY)
                && calendar1.get(Calendar.MINUTE) == calendar2.get(Calendar.MINUTE);
    }

    /**
     * Reports the preformatted message only when both values are present and the end is not
     * strictly after the start. A missing value on either side passes.
     */
    private void verifyDateSeq(ExtendedDataEntity dataEntity, DynamicObject billObj, String startTimeName,
            String endTimeName, String message) {
        // 结束时间需大于开始时间
        Date startTime = billObj.getDate(startTimeName);
        if (startTime != null) {
            // 结束时间
            Date endTime = billObj.getDate(endTimeName);
            if (endTime != null && startTime.compareTo(endTime) >= 0) {
                addErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * 校验里程碑的时间是否在预计进场时间最预计离场时间之间
     */
    public void verifyMilestoneTime(ExtendedDataEntity dataEntity, Date approachtime, Date departtime,
            DynamicObjectCollection milestoneEntry) {
        // 1-based row number for the message.
        int indexRow = 0;
        for (DynamicObject enTime : milestoneEntry) {
            indexRow = indexRow + 1;
            // A milestone with no mitstarttime passes, because validateTime ignores a null
            // planTime.
            if (!validateTime(approachtime, departtime, enTime.getDate("mitstarttime"))) {
                addErrorMessage(dataEntity, String.format(getMilestoneTimeErrorMsg(), indexRow));
            }
        }
    }

    /**
     * 比较计划时间在预计进场和预计离场时间之间
     */
    public boolean validateTime(Date startTime, Date endTime, Date planTime) {
        // Both bounds are inclusive and compared to the millisecond, unlike validateDateEqual. A
        // null bound skips that side. For bounds 08:00 and 18:00, a plan of 18:00 passes and 18:01
        // fails.
        boolean result = true;
        if (startTime != null && planTime != null) {
            if (planTime.compareTo(startTime) < 0) {
                result = false;
            }
        }
        if (endTime != null && planTime != null) {
            if (planTime.compareTo(endTime) > 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * The localized text holds a %s placeholder, which the caller fills with the int row number.
     */
    public String getMilestoneTimeErrorMsg() {
        return ResManager.loadKDString("\u201c\u91cc\u7a0b\u7891\u4fe1\u606f\u201d\u7b2c%s\u884c\u201c\u8ba1\u5212\u65f6\u95f4\u201d\u5e94>=\u201c\u9884\u8ba1\u8fdb\u573a\u65f6\u95f4\u201d\u4e14<=\u201c\u9884\u8ba1\u79bb\u573a\u65f6\u95f4\u201d\u3002",
                "ResourcePlanDateValidator_21", "mmc-pmpd-opplugin", new Object[0]);

    }
}
