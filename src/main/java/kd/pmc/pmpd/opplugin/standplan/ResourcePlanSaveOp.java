/*
 * Runs the save operation for resource plan bills, with work split across three events that share
 * state through operateOption variables. Before the transaction it records each bill's stored
 * approach and departure times. It also collects the bill numbers of stored bills whose
 * preapproachtime or workrepaircycle changed, and fills the entry work-scope text for imported
 * bills. After the transaction it shifts the other plans linked through NoseToTailUtil and sends
 * every collected bill number to the WorkingHourService reestimate service.
 * endOperationTransaction depends on the "timeMap" and "billNos" variables that
 * beforeExecuteOperationTransaction stores.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmc.pmpd.common.consts.ResourcePlanConst;
import kd.pmc.pmpd.common.util.NoseToTailUtil;
import kd.pmc.pmpd.opplugin.standplan.validator.ResourcePlanValidator;

public class ResourcePlanSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields that the validators and both transaction events read; leaving one out
        // would leave that property unloaded on the entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isnosetotail");
        fieldKeys.add("billno");
        fieldKeys.add("pulishstatus");
        fieldKeys.add("nosetotail");
        fieldKeys.add("preapproachtime");
        fieldKeys.add("workrepaircycle");
        fieldKeys.add("overdevice");// 超期设备
        fieldKeys.add("mitstarttime");// 出厂时间
        fieldKeys.add("fixmodel");// 方式
        fieldKeys.add("optype");
        fieldKeys.add("entry_repair");// 维修内容
        fieldKeys.add("sectionresource");
        fieldKeys.addAll(ResourcePlanConst.HEAD_STARTDATETIME_KEYS);
        fieldKeys.addAll(ResourcePlanConst.HEAD_ENDDATETIME_KEYS);
        fieldKeys.addAll(ResourcePlanConst.ENTRY_STARTDATETIME_KEYS);
        fieldKeys.addAll(ResourcePlanConst.ENTRY_ENDDATETIME_KEYS);
        fieldKeys.add("mianworkcenter");
        fieldKeys.add("timelength");
        fieldKeys.add("workcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ResourcePlanDateValidator());
        e.addValidator(new ResourcePlanRestrainValidator());
        // ResourcePlanValidator is added only when either import variable is present on the
        // operation option, so a save made interactively skips it.
        RefObject<String> result = new RefObject<>();
        // 是否导入生成
        boolean isCreatedByImport = operateOption.tryGetVariableValue("importtag_of_datasource", result)
                || operateOption.tryGetVariableValue("importtype", result);
        if (isCreatedByImport) {
            e.addValidator(new ResourcePlanValidator());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The start and end lists are positional: index i holds the times for the i-th data
        // entity, and endOperationTransaction reads them back by the same index.
        Map<String, List<Date>> timeMap = new HashMap<>(2);
        List<Date> startTimes = new LinkedList<>();
        List<Date> endTimes = new LinkedList<>();
        List<String> billNos = new ArrayList<>();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            long pkValue = (long) dataEntity.getPkValue();
            boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
            if (fromDatabase) {
                // Reads the values as they are stored, before this save overwrites them, so later
                // steps can compare old and new times.
                DynamicObject old = BusinessDataServiceHelper.loadSingle(pkValue, "pmpd_resourceplan",
                    "estiapproachtime, estideparttime, preapproachtime, workrepaircycle");
                startTimes.add(old.getDate("estiapproachtime"));
                endTimes.add(old.getDate("estideparttime"));
                Date oldDate = old.getDate("preapproachtime");
                BigDecimal oldCycle = old.getBigDecimal("workrepaircycle");
                Date newDate = dataEntity.getDate("preapproachtime");
                BigDecimal newCycle = dataEntity.getBigDecimal("workrepaircycle");
                // A null date counts as 0 ms, so two nulls match; a null old date with a set new
                // date is a change. compareTo ignores scale, so a cycle of 5.0 against 5.00 is no
                // change.
                if (!((Objects.isNull(oldDate) ? 0 : oldDate.getTime()) == (Objects.isNull(newDate) ? 0 : newDate.getTime()))
                    || oldCycle.compareTo(newCycle) != 0) {
                    billNos.add(dataEntity.getString("billno"));
                }
            } else {
                // A bill not yet stored has no earlier times, so its current values are recorded;
                // the offsets computed later for it then come from identical dates.
                startTimes.add(dataEntity.getDate("estiapproachtime"));
                endTimes.add(dataEntity.getDate("estideparttime"));
            }
            setEntryWorkScopeDetails(dataEntity);
        }
        timeMap.put("estiapproachtime", startTimes);
        timeMap.put("estideparttime", endTimes);
        // The lists cross to the end event as JSON strings, because operation variables hold
        // strings.
        operateOption.setVariableValue("timeMap", SerializationUtils.toJsonString(timeMap));
        operateOption.setVariableValue("billNos", SerializationUtils.toJsonString(billNos));
    }

    /**
     * 设置明细的作业范围明细字段，用于承载工作项目包含的子项
     *
     * @param dataEntity 检修主资源计划实体模型
     */
    private void setEntryWorkScopeDetails(DynamicObject dataEntity) {
        // The same import test as in onAddValidators; without an import flag the entries keep
        // whatever workspdetails they already had.
        RefObject<String> result = new RefObject<>();
        // 是否导入生成
        boolean isCreatedByImport = operateOption.tryGetVariableValue("importtag_of_datasource", result)
                || operateOption.tryGetVariableValue("importtype", result);
        if (isCreatedByImport) {
            DynamicObject workScope = dataEntity.getDynamicObject("workscope");
            // "+" is used only when the bill has no workscope; otherwise the work scope's
            // combosymbol separates the names.
            String separator = "+";
            if (workScope != null) {
                separator = workScope.getString("combosymbol");
            }
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry_repair");
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection workscopedetail = entry.getDynamicObjectCollection("workscopedetail");
                // Example: detail names "A" and "B" with separator "+" give "A+B"; an entry with
                // no detail rows gets an empty string.
                StringJoiner details = new StringJoiner(separator);
                for (DynamicObject detail : workscopedetail) {
                    DynamicObject dtl = detail.getDynamicObject("fbasedataid");
                    details.add(dtl.getString("name"));
                }
                entry.set("workspdetails", details.toString());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String timeMapStr = operateOption.getVariableValue("timeMap");
        String billNoStr = operateOption.getVariableValue("billNos");
        // The JSON round trip returns plain maps and lists, so each stored date is serialized
        // again and parsed as a Date below.
        Map<String, Object> timeMap = SerializationUtils.fromJsonString(timeMapStr, Map.class);
        List<String> billNos = SerializationUtils.fromJsonString(billNoStr, List.class);
        List<Object> startTimes = (List) timeMap.get("estiapproachtime");
        List<Object> endTimes = (List) timeMap.get("estideparttime");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            Date startTime = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(startTimes.get(i)), Date.class);
            Date endTime = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(endTimes.get(i)), Date.class);
            DynamicObject noseToTail = NoseToTailUtil.updateNoseBySavePlanNo(dataEntity);
            if (Objects.nonNull(noseToTail)) {
                long pkValue = (long) dataEntity.getPkValue();
                // Both offsets compare the time recorded before the transaction with the time just
                // saved, using NoseToTailUtil.getDiffDay.
                int startDays = NoseToTailUtil.getDiffDay(startTime, dataEntity.getDate("estiapproachtime")) ;
                int endDay = NoseToTailUtil.getDiffDay(endTime, dataEntity.getDate("estideparttime"));
                // 当前计划之前的行按进场偏移，之后的行按离场偏移
                int diffDays = startDays;
                DynamicObjectCollection noseEntitys = noseToTail.getDynamicObjectCollection("entryentity");
                for (DynamicObject noseEntity : noseEntitys) {
                    long resourceId = noseEntity.getLong("resourceplan.id");
                    // This plan's own row is not updated; it only switches the offset from
                    // approach to departure for the rows that follow.
                    if (pkValue == resourceId) {
                        diffDays = endDay;
                        continue;
                    }
                    // Rows with no linked plan (id 0) are skipped.
                    if(resourceId == 0){
                        continue;
                    }
                    // Each shifted plan is added to the reestimate list, because its dates change
                    // even though it was not saved here.
                    billNos.add(noseEntity.getDynamicObject("resourceplan").getString("billno"));
                    NoseToTailUtil.updatePlanNoseId(resourceId, (long) noseToTail.getPkValue(), diffDays);
                }
            }
        }
        // These flags ask the reestimate service to calculate estimated and standard work hours
        // and write the result back to the resource plan.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("calculateEstimateWorkHour",Boolean.TRUE);
        customParams.put("calculateStandardWorkHour",Boolean.TRUE);
        customParams.put("writebackToResourcePlan", Boolean.TRUE);

        // Runs once for the whole batch after the loop, with the changed bills found before the
        // transaction plus every plan shifted above.
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "pmpd",
                "WorkingHourService", "reestimate", new Object[]{billNos, customParams});
    }

}
