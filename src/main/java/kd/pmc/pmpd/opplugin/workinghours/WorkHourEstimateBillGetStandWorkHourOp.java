/*
 * Fills in the standard work hours of work-hour estimate bills and saves them. Bills are grouped
 * by resource plan number. Each group is checked in turn for a published resource plan with
 * projects, for work orders found through two execution work-pack entities, and for process-plan
 * hours. A group that fails a check gets an error on each of its bills and is dropped from the
 * shared map, so later steps see only passing groups. For each passing bill, the process hours of
 * the plan's work orders are summed per second-level industry into the standard entry, stage rows
 * are copied from the bill's stage template, and the bills are saved in one call.
 */
package kd.pmc.pmpd.opplugin.workinghours;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.business.workhour.WorkHourEstimateHelper;
import kd.pmc.pmpd.common.helper.IndustryMappingHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 工时预估单：获取标准工时
 */
public class WorkHourEstimateBillGetStandWorkHourOp extends AbstractOperationServicePlugIn {

    /**
     * Declares every field that beforeExecuteOperationTransaction and its helpers read or write,
     * so that each is loaded with the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("resourceplan");
        fieldKeys.add("stage_workhour");
        // region 阶段工时复制模板
        fieldKeys.add("s_subentryentity_stage");
        fieldKeys.add("s_stage_industry");
        fieldKeys.add("s_stage_stage");
        fieldKeys.add("s_stage_percentage");
        // endregion
        // region 行业工时复制模板
        fieldKeys.add("entryentity");
        fieldKeys.add("industry_id");
        fieldKeys.add("nonroutineworkhour");
        fieldKeys.add("s_entryentity");
        // endregion
        // region 基本信息
        fieldKeys.add("workhourtype");
        fieldKeys.add("s_industryone_id");
        fieldKeys.add("s_industry");
        fieldKeys.add("s_routineworkhour");
        fieldKeys.add("s_nonroutineworkhour");
        fieldKeys.add("s_totalhours");
        fieldKeys.add("totalroutworkhour");
        fieldKeys.add("totalnoroutworkhour");
        fieldKeys.add("totalestimateworkhour");
        // endregion
        // 排序
        fieldKeys.add("s_entryentity.seq");
        fieldKeys.add("s_entryentity.s_subentryentity_stage.seq");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // 资源计划编号->单据
        Map<String, List<ExtendedDataEntity>> resourPlanNoMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            String resourPlanNo = ObjectConverterWrapper.getString(extendedDataEntity.getValue("resourceplan"));
            // verifyResourcePlanNo returns true when the number is empty, so only bills with a
            // plan number are grouped. The stage template check below runs for every bill, so a
            // grouped bill may still carry an error; that bill is filtered out later through
            // errorIds.
            if (!verifyResourcePlanNo(extendedDataEntity, resourPlanNo)) {
                List<ExtendedDataEntity> extendedDataEntities = resourPlanNoMap.computeIfAbsent(resourPlanNo, k -> new ArrayList<>(2));
                extendedDataEntities.add(extendedDataEntity);
            }

            verifyStageWorkHourTemplate(extendedDataEntity);
        }

        // Plan numbers with no published plan or no projects are absent from the map, and
        // verifyProject reports these as having no related project.
        Map<String, Set<Long>> projectMap = getProjectMap(resourPlanNoMap.keySet());
        // 校验项目
        Set<Long> passedProjectIds = verifyProject(resourPlanNoMap, projectMap);
        Map<Long, List<Long>> workOrderMap = getWorkOrderMap(passedProjectIds);
        // 资源计划编号->工单ID
        Map<String, List<Long>> resourcePlan2WorkOrder = new HashMap<>(16);
        // Also fills resourcePlan2WorkOrder with one entry per group that stays in
        // resourPlanNoMap.
        Set<Long> workOrderIds = verifyWorkOrder(resourPlanNoMap, projectMap, workOrderMap, resourcePlan2WorkOrder);

        // 所有单据可能都被校验不通过了，因此不能写数据库，所以在此清空
        validExtDataEntities.clear();
        if (resourPlanNoMap.isEmpty()) {
            e.setCancel(true);
            return;
        }

        // 工序按专业汇总后的内码和工时（入参工单ID->行业ID->行业ID和工时）
        Table<Long, Long, IndustryWorkHourBo> standardWorkHourMap = getStandardWorkHourMap(workOrderIds);
        // 行业数据，走缓存
        Map<Object, DynamicObject> industryCache = WorkHourEstimateHelper.getIndustryFromCache(standardWorkHourMap.columnKeySet());
        // 获取校验不通过的单据ID，用于剔除校验不通过的数据
        Set<Object> errorIds = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).collect(Collectors.toSet());
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : resourPlanNoMap.entrySet()) {
            String resourcePlanNo = entry.getKey();
            List<Long> currentWorkOrderIds = resourcePlan2WorkOrder.get(resourcePlanNo);
            // 对专业和工时进行合并相加
            Map<Long, IndustryWorkHourBo> summaryIndustryWorkHourBoMap = summaryIndustryWorkHour(standardWorkHourMap, currentWorkOrderIds);
            List<ExtendedDataEntity> extendedDataEntities = entry.getValue();
            // A group with no process hours gets an error on each of its bills and is skipped
            // whole, so none of them are saved.
            if (verifyProcessPlan(summaryIndustryWorkHourBoMap, extendedDataEntities)) {
                continue;
            }
            // 剔除校验不通过的单据
            extendedDataEntities.removeIf(extendedDataEntity1 -> errorIds.contains(extendedDataEntity1.getBillPkId()));
            if (extendedDataEntities.isEmpty()) {
                continue;
            }

            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // 生成标准专业工时数据
                DynamicObjectCollection standardEntryCollection = newStandardIndustryWorkHourEntry(summaryIndustryWorkHourBoMap,
                        industryCache, dataEntity);
                if (standardEntryCollection.isEmpty()) {
                    continue;
                }

                // 生成标准的阶段工时
                newStandardStageEntryCollection(extendedDataEntity, standardEntryCollection);
            }
            // Every remaining bill of the group is re-added, whether or not stage rows were
            // generated for it.
            validExtDataEntities.addAll(extendedDataEntities);
        }
        if (validExtDataEntities.isEmpty()) {
            e.setCancel(true);
            return;
        }
        // Saves only the bills re-added above; the operation is cancelled instead when none
        // remain.
        SaveServiceHelper.save(validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new));
    }

    /**
     * Merges the per-work-order hours of one resource plan into totals per second-level industry.
     * For example, if work order A has industry 20 at 3h and work order B has industry 20 at 2h,
     * the result is industry 20 at 5h. A work order id listed twice is added twice. The list is
     * never null here, because only groups kept by verifyWorkOrder reach this call.
     */
    private Map<Long, IndustryWorkHourBo> summaryIndustryWorkHour(Table<Long, Long, IndustryWorkHourBo> standardWorkHourMap, List<Long> currentWorkOrderIds) {
        // 汇总针对的是行业ID，而不是工时来源，因此需要重新汇总
        Map<Long, IndustryWorkHourBo> summaryIndustryWorkHourBoMap = new HashMap<>(16);
        for (Long currentWorkOrderId : currentWorkOrderIds) {
            Map<Long, IndustryWorkHourBo> industryWorkHourBoMap = standardWorkHourMap.row(currentWorkOrderId);
            if (MapUtils.isEmpty(industryWorkHourBoMap)) {
                continue;
            }
            for (Map.Entry<Long, IndustryWorkHourBo> workHourEntry : industryWorkHourBoMap.entrySet()) {
                IndustryWorkHourBo industryWorkHourBo = workHourEntry.getValue();
                IndustryWorkHourBo summaryIndustryWorkHourBo = summaryIndustryWorkHourBoMap.computeIfAbsent(workHourEntry.getKey(),
                        k -> new IndustryWorkHourBo(industryWorkHourBo.getL1()));
                summaryIndustryWorkHourBo.addWorkHour(industryWorkHourBo.getTotoalHours());
            }
        }
        return summaryIndustryWorkHourBoMap;
    }

    /**
     * Copies the bill's stage template onto the newly built standard entries. Template stage rows
     * are grouped by their industry id, then appended in template order to each standard entry
     * with the same s_industry_id. Standard entries whose industry has no template rows get no
     * stage rows. Each sub-collection starts empty because its parent row was just created by
     * newStandardIndustryWorkHourEntry.
     */
    private void newStandardStageEntryCollection(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection standardEntryCollection) {
        DynamicObject stageWorkHour = (DynamicObject) extendedDataEntity.getValue("stage_workhour");
        DynamicObjectCollection industryWorkHourEntryCollection = stageWorkHour.getDynamicObjectCollection("entryentity");
        if (industryWorkHourEntryCollection.isEmpty()) {
            return;
        }
        Map<Long, List<List<Object>>> industryId2StageCollection = Maps.newHashMapWithExpectedSize(industryWorkHourEntryCollection.size());
        // 将各行业的阶段工时，按行业ID进行分组
        for (DynamicObject industryWorkHourEntry : industryWorkHourEntryCollection) {
            DynamicObjectCollection collection = industryWorkHourEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject dynamicObject : collection) {
                List<List<Object>> values = industryId2StageCollection.computeIfAbsent(dynamicObject.getLong("stage_industry_id"), k -> new ArrayList<>(10));
                // Each pair holds the stage and then the percentage, and is read back by position
                // when the rows are filled.
                values.add(Lists.newArrayList(dynamicObject.getInt("stage_stage"), dynamicObject.getBigDecimal("stage_percentage")));
            }
        }
        // 向生成的标准工时填充阶段工时
        for (DynamicObject standardEntry : standardEntryCollection) {
            List<List<Object>> values = industryId2StageCollection.get(standardEntry.getLong("s_industry_id"));
            if (CollectionUtils.isEmpty(values)) {
                continue;
            }
            DynamicObjectCollection standardStageEntryCollection = standardEntry.getDynamicObjectCollection("s_subentryentity_stage");
            for (List<Object> value : values) {
                DynamicObject standardStageEntry = standardStageEntryCollection.addNew();
                // seq is the collection size after addNew, so rows are numbered 1, 2, 3 in
                // insertion order.
                standardStageEntry.set("seq", standardStageEntryCollection.size());
                standardStageEntry.set("s_stage_stage", value.get(0));
                standardStageEntry.set("s_stage_percentage", value.get(1));
            }
        }
    }

    /**
     * Rebuilds s_entryentity with one row per summed industry. Routine hours are the summed
     * process hours, and non-routine hours come from the bill's entryentity row with the same
     * industry_id, or zero if there is none. The row total is their sum: routine 5 and non-routine
     * 2 give 7. With header summing on, two rows of 5+2 and 3+0 set the header totals to 8, 2 and
     * 10.
     */
    private DynamicObjectCollection newStandardIndustryWorkHourEntry(Map<Long, IndustryWorkHourBo> summaryIndustryWorkHourBoMap,
                                                                     Map<Object, DynamicObject> industryCache, DynamicObject dataEntity) {
        // 预估工单的行业ID->预估工时
        Map<Long, BigDecimal> industry2EstimatedWorkHours = new HashMap<>(16);
        DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject industryEntry : entryCollection) {
            // If two entry rows share an industry_id, the later row's hours win.
            industry2EstimatedWorkHours.put(industryEntry.getLong("industry_id"), industryEntry.getBigDecimal("nonroutineworkhour"));
        }

        DynamicObjectCollection standardEntryCollection = dataEntity.getDynamicObjectCollection("s_entryentity");
        // Cleared so that running the operation again replaces the standard rows rather than
        // appending to them.
        standardEntryCollection.clear();
        // 头上的标准工时是否是汇总 true：汇总，其他：不汇总
        boolean summaryHeaderWorkHour = "standard".equals(dataEntity.getString("workhourtype"));
        // 头上的标准内工时等于内工时之和，预估工时之和，总工时之和
        BigDecimal totalRoutineWorkHour = BigDecimal.ZERO;
        BigDecimal totalNonRoutineWorkHour = BigDecimal.ZERO;
        for (Map.Entry<Long, IndustryWorkHourBo> workHourEntry : summaryIndustryWorkHourBoMap.entrySet()) {

            DynamicObject standardEntry = standardEntryCollection.addNew();
            // 行业ID
            Long industryId = workHourEntry.getKey();
            // 非内工时（从预估工单获取）
            BigDecimal nonRoutineWorkHour = industry2EstimatedWorkHours.getOrDefault(industryId, BigDecimal.ZERO);
            IndustryWorkHourBo industryWorkHourBo = workHourEntry.getValue();
            // 内工时
            BigDecimal routineWorkHour = industryWorkHourBo.getTotoalHours();

            standardEntry.set("s_industryone_id", industryWorkHourBo.getL1());
            standardEntry.set("s_industry", industryCache.get(industryId));
            standardEntry.set("s_industry_id", industryId);
            standardEntry.set("s_routineworkhour", routineWorkHour);
            standardEntry.set("s_nonroutineworkhour", nonRoutineWorkHour);
            standardEntry.set("s_totalhours", routineWorkHour.add(nonRoutineWorkHour));
            if (summaryHeaderWorkHour) {
                totalRoutineWorkHour = totalRoutineWorkHour.add(routineWorkHour);
                totalNonRoutineWorkHour = totalNonRoutineWorkHour.add(nonRoutineWorkHour);
            }
        }
        if (summaryHeaderWorkHour) {
            dataEntity.set("totalroutworkhour", totalRoutineWorkHour);
            dataEntity.set("totalnoroutworkhour", totalNonRoutineWorkHour);
            dataEntity.set("totalestimateworkhour", totalRoutineWorkHour.add(totalNonRoutineWorkHour));
        }
        // 排序
        sortByIndustry(standardEntryCollection);
        return standardEntryCollection;
    }

    /**
     * Orders rows by their industry through the shared helper, then renumbers seq from 1.
     */
    private void sortByIndustry(DynamicObjectCollection standardEntryCollection) {
        WorkHourEstimateHelper.sortByIndustry(standardEntryCollection, dynamicObject -> dynamicObject.getDynamicObject("s_industry"));
        for (int i = 0; i < standardEntryCollection.size(); ) {
            // get(i++) reads the current row and then increments i, so the argument i is already
            // one higher: row 0 gets seq 1 and the last row gets seq n.
            standardEntryCollection.get(i++).set("seq", i);
        }
    }

    /**
     * Reads the operation rows of process plans for the given work orders whose bill status is
     * "C", and sums their hours per work order and second-level industry.
     */
    private Table<Long, Long, IndustryWorkHourBo> getStandardWorkHourMap(Set<Long> workOrderIds) {
        // The work order ids are passed to the filter as strings.
        QFilter[] filters = new QFilter[]{new QFilter("manufactureorderid", "in", workOrderIds.stream().map(String::valueOf).toArray()), new QFilter("billstatus", "=", "C")};
        String selectFields = "manufactureorderid, oprentryentity.oprprofessiona, oprentryentity.oprworkhours, mftentryseq.area";
        // <一级, 区域, 二级>
        Table<Long, Long, Long> industryMappingCache = IndustryMappingHelper.getMappingFromCache();
        // try-with-resources closes the DataSet even if the loop throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "sfc_mromanuftech", selectFields, filters, null)) {
            // <工单,专业二级,IndustryWorkHourBo>
            Table<Long, Long, IndustryWorkHourBo> table = HashBasedTable.create();
            for (Row row : dataSet) {
                // 专业，一级
                Long industryOneId = ObjectConverterWrapper.getLong(row.get(1));
                // 没有专业的数据不要
                if (industryOneId == 0) {
                    continue;
                }
                // 区域
                Long areaId = ObjectConverterWrapper.getLong(row.get(3));
                // 专业，二级
                Long industryTwoId = industryMappingCache.get(industryOneId, areaId);
                if (industryTwoId == null || industryTwoId == 0) {
                    industryTwoId = industryOneId;
                }
                // 工单
                Long workOrderId = row.getLong(0);

                // A new accumulator records the first-level id of the first row that lands in this
                // cell; later rows only add hours to it.
                IndustryWorkHourBo industryWorkHourBo = table.get(workOrderId, industryTwoId);
                if (industryWorkHourBo == null) {
                    industryWorkHourBo = new IndustryWorkHourBo(industryOneId);
                }
                // 累加工时
                industryWorkHourBo.addWorkHour(ObjectConverterWrapper.getBigDecimal(row.get(2)));
                table.put(workOrderId, industryTwoId, industryWorkHourBo);
            }
            return table;
        }
    }

    /**
     * Returns true when the plan's work orders have no process hours. It also records, for each
     * bill in the group, an error naming the process-plan entity and its professional field.
     */
    private boolean verifyProcessPlan(Map<Long, IndustryWorkHourBo> summaryIndustryWorkHourBoMap, List<ExtendedDataEntity> extendedDataEntities) {
        boolean checkResult = summaryIndustryWorkHourBoMap.isEmpty();
        if (checkResult) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("sfc_mromanuftech");
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                operationResult.addErrorInfo(OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
                        String.format(ResManager.loadKDString("获取“%1$s”的“%2$s”数据为空。", "WorkHourEstimateBillGetStandWorkHourOp_0",
                                        "mmc-pmpd-opplugin", new Object[0]), LocaleStringHelper.getEntityDisplayName(dataEntityType),
                                LocaleStringHelper.getPropertyDisplayName(dataEntityType, "oprprofessiona"))));
            }
        }
        return checkResult;
    }

    /**
     * For each remaining group, gathers the work orders of all its projects. A group with none is
     * reported and removed through the iterator, which is safe while iterating. Otherwise its list
     * is recorded in resourcePlan2WorkOrder and added to the returned set.
     */
    private Set<Long> verifyWorkOrder(Map<String, List<ExtendedDataEntity>> resourPlanNoMap, Map<String, Set<Long>> projectMap,
                                      Map<Long, List<Long>> workOrderMap, Map<String, List<Long>> resourcePlan2WorkOrder) {
        Set<Long> allWorkOrderId = new HashSet<>(16);
        Iterator<Map.Entry<String, List<ExtendedDataEntity>>> iterator = resourPlanNoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<ExtendedDataEntity>> entry = iterator.next();
            String key = entry.getKey();
            // Never null here, because verifyProject has already removed the groups without
            // projects.
            Set<Long> projectIds = projectMap.get(key);
            List<Long> workOrderIds = new ArrayList<>(10);
            for (Long projectId : projectIds) {
                workOrderIds.addAll(workOrderMap.getOrDefault(projectId, Collections.emptyList()));
            }
            List<ExtendedDataEntity> extendedDataEntities = entry.getValue();
            if (verifyWorkOrder(workOrderIds, extendedDataEntities)) {
                iterator.remove();
                continue;
            }
            allWorkOrderId.addAll(workOrderIds);
            resourcePlan2WorkOrder.put(key, workOrderIds);
        }
        return allWorkOrderId;
    }

    /**
     * Returns true when the list is empty. The error it records names the job fields of both
     * work-pack entities that getWorkOrderMap searches.
     */
    private boolean verifyWorkOrder(List<Long> workOrderIds, List<ExtendedDataEntity> extendedDataEntities) {
        boolean checkResult = workOrderIds.isEmpty();
        if (checkResult) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pmpd_exec_workpack_manage");
                MainEntityType executeWorkPackDataEntityType = EntityMetadataCache.getDataEntityType("pmpd_exec_workpack");
                operationResult.addErrorInfo(OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
                        String.format(ResManager.loadKDString("获取“%1$s”的“%2$s”数据与“%3$s”的“%4$s”数据为空。",
                                        "WorkHourEstimateBillGetStandWorkHourOp_1", "mmc-pmpd-opplugin", new Object[0]),
                                LocaleStringHelper.getEntityDisplayName(dataEntityType),
                                LocaleStringHelper.getPropertyDisplayName(dataEntityType, "panel_jobno"),
                                LocaleStringHelper.getEntityDisplayName(executeWorkPackDataEntityType),
                                LocaleStringHelper.getPropertyDisplayName(executeWorkPackDataEntityType, "jobno"))));
            }
        }
        return checkResult;
    }

    /**
     * Removes the groups whose plan number has no project, and returns the union of project ids
     * from the groups that remain.
     */
    private Set<Long> verifyProject(Map<String, List<ExtendedDataEntity>> resourPlanNoMap, Map<String, Set<Long>> projectMap) {
        Set<Long> passedProjectIds = new HashSet<>(16);
        Iterator<Map.Entry<String, List<ExtendedDataEntity>>> iterator = resourPlanNoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<ExtendedDataEntity>> entry = iterator.next();
            String key = entry.getKey();
            List<ExtendedDataEntity> extendedDataEntities = entry.getValue();
            Set<Long> projectIds = projectMap.get(key);
            if (verifyProject(projectIds, extendedDataEntities)) {
                iterator.remove();
                continue;
            }
            passedProjectIds.addAll(projectIds);
        }
        return passedProjectIds;
    }

    /**
     * CollectionUtils.isEmpty treats a null set, meaning a plan number not found, the same as an
     * empty one.
     */
    private boolean verifyProject(Set<Long> projectIds, List<ExtendedDataEntity> extendedDataEntities) {
        boolean checkResult = CollectionUtils.isEmpty(projectIds);
        if (checkResult) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                operationResult.addErrorInfo(OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
                        String.format(ResManager.loadKDString("“%s”无关联的项目。", "WorkHourEstimateBillGetStandWorkHourOp_2",
                                        "mmc-pmpd-opplugin", new Object[0]), LocaleStringHelper.getEntityDisplayName("pmpd_resourceplan"))));
            }
        }
        return checkResult;
    }

    /**
     * Only records an error; the bill stays in its group and is filtered out later through the
     * collected error ids.
     */
    private void verifyStageWorkHourTemplate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject stageWorkHour = (DynamicObject) extendedDataEntity.getValue("stage_workhour");
        if (stageWorkHour == null) {
            operationResult.addErrorInfo(OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
                    LocaleStringHelper.buildEmptyFieldValueMsg(billEntityType, "stage_workhour")));
        }
    }

    /**
     * Returns true, after recording an empty-field error, when the plan number is null or empty.
     */
    private boolean verifyResourcePlanNo(ExtendedDataEntity extendedDataEntity, String resourPlanNo) {
        boolean checkResult = StringUtils.isEmpty(resourPlanNo);
        if (checkResult) {
            operationResult.addErrorInfo(OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
                    LocaleStringHelper.buildEmptyFieldValueMsg(billEntityType, "resourceplan")));
        }
        return checkResult;
    }

    /**
     * Maps each plan number to its distinct non-zero project ids, reading only plans whose
     * pulishstatus is "1". Returns an empty map when the query finds no rows.
     */
    private Map<String, Set<Long>> getProjectMap(Set<String> resourPlanNos) {
        QFilter[] filters = new QFilter[]{new QFilter("billno", "in", resourPlanNos), new QFilter("pulishstatus", "=", "1")};
        String selectFields = "billno, entry_project.projcet";
        try (DataSet dataSet = ORM.create().queryDataSet(getClass().getSimpleName(), "pmpd_resourceplan", selectFields, filters)) {
            if (dataSet.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, Set<Long>> resultMap = new HashMap<>(16);
            for (Row row : dataSet) {
                Long projectId = ObjectConverterWrapper.getLong(row.get(1));
                if (projectId == 0) {
                    continue;
                }
                Set<Long> projectIds = resultMap.computeIfAbsent(row.getString(0), k -> new HashSet<>(16));
                projectIds.add(projectId);
            }
            return resultMap;
        }
    }

    /**
     * 获取原制造工单的内码
     *
     * @param projectIds 入参 项目内码
     * @return <项目内码, List 原制造工单内码>
     */
    private Map<Long, List<Long>> getWorkOrderMap(Set<Long> projectIds) {
        // An empty project set returns at once without querying. This happens when every group
        // failed the project check.
        if (projectIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("project", "in", projectIds)};
        String selectFields = "project, entryentity.jobid";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "pmpd_exec_workpack", selectFields, filters, null)) {
            for (Row row : dataSet) {
                Long mroOrderId = ObjectConverterWrapper.getLong(row.get(1));
                if (mroOrderId == 0) {
                    continue;
                }
                List<Long> mroOrderIds = resultMap.computeIfAbsent(row.getLong(0), k -> new ArrayList<>(10));
                mroOrderIds.add(mroOrderId);
            }
        }

        // A second source is merged into the same map, so a project's list can hold ids from both
        // entities, and the same id may appear more than once.
        filters = new QFilter[]{new QFilter("entry_panel_jobcard.panel_project", "in", projectIds)};
        selectFields = "entry_panel_jobcard.panel_project, entry_panel_jobcard.panel_jobid";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "pmpd_exec_workpack_manage", selectFields, filters, null)) {
            for (Row row : dataSet) {
                Long mroOrderId = ObjectConverterWrapper.getLong(row.get(1));
                if (mroOrderId == 0) {
                    continue;
                }
                List<Long> mroOrderIds = resultMap.computeIfAbsent(row.getLong(0), k -> new ArrayList<>(10));
                mroOrderIds.add(mroOrderId);
            }
        }
        return resultMap;
    }

    /**
     * Accumulates hours for one industry cell, starting from zero. It also keeps the first-level
     * industry id that is written to s_industryone_id.
     */
    private static class IndustryWorkHourBo {

        private final long l1;
        private BigDecimal totoalHours = BigDecimal.ZERO;

        public IndustryWorkHourBo(long l1) {
            this.l1 = l1;
        }

        public long getL1() {
            return l1;
        }

        void addWorkHour(BigDecimal workHour) {
            totoalHours = totoalHours.add(workHour);
        }

        public BigDecimal getTotoalHours() {
            return totoalHours;
        }
    }
}
