/*
 * Generates MRO work orders from a work-package bill, for either its panel job-card entries or its
 * internal job-card entries, before the operation transaction runs. It checks the execute
 * organization and the entry list, then groups the job-card entries that still have no work order
 * by project into a table of project, job card and entry ID. It calls a remote batch service once,
 * with one parameter object per project, and writes each returned order ID and number back onto
 * its entry row with batch SQL. groupByProject must run before the service call, because it fills
 * the pagination map that the call reads. Results are matched to projects and entries purely by
 * position.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

/**
 * 生成MRO工单
 *
 */
public class ExecuteWorkPackManageGenerateMroOrderOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the first valid data entity is processed; any others in the same operation are
        // ignored.
        ExtendedDataEntity extendedDataEntity = e.getValidExtDataEntities().get(0);
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // 执行工单服务需要使用组织，如果组织为空，取消操作并返回错误
        long executeOrgId = dataEntity.getLong("executeorg_id");
        // An ID of 0 means no organization is set, so the operation is cancelled before any
        // grouping or service call.
        if (executeOrgId == 0) {
            e.setCancel(true);
            OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    LocaleStringHelper.buildEmptyFieldValueMsg(billEntityType, "executeorg"));
            operationResult.addErrorInfo(operateErrorInfo);
            return;
        }

        // Any operation key other than the panel key falls through to the internal job-card
        // branch.
        boolean isGeneratePanelMroOrder = "generatepanelmroorder".equals(e.getOperationKey());
        String entryKey = isGeneratePanelMroOrder ? "entry_panel_jobcard" : "entry_internal_jobcard";
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(entryKey);
        // 分录为空，取消操作并返回错误
        if (collection.isEmpty()) {
            e.setCancel(true);
            OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，“%s”数据为空。", "ExecuteWorkPackManageGenerateMroOrderOp_4", "mmc-pmpd-opplugin", new Object[0]),
                            collection.getDynamicObjectType().getDisplayName().toString()));
            operationResult.addErrorInfo(operateErrorInfo);
            return;
        }

        // Panel mode never writes pagination values, so an immutable empty map is enough there;
        // internal mode needs a mutable map because groupByProject fills it.
        Map<Long, String> paginationMap = isGeneratePanelMroOrder ? Collections.emptyMap() : new HashMap<>(16);
        Table<Long, Long, Long> table = groupByProject(isGeneratePanelMroOrder, collection, paginationMap);
        // 已分组数据为空，取消操作并返回错误
        if (table.isEmpty()) {
            e.setCancel(true);
            DynamicObjectType entryType = collection.getDynamicObjectType();

            OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，“%1$s”的“%2$s”已存在。", "ExecuteWorkPackManageGenerateMroOrderOp_5", "mmc-pmpd-opplugin", new Object[0]),
                            LocaleStringHelper.getEntityDisplayName(entryType),
                            LocaleStringHelper.getPropertyDisplayName(entryType, isGeneratePanelMroOrder ? "panel_jobno" : "internal_jobno")));
            operationResult.addErrorInfo(operateErrorInfo);
            return;
        }

        // 调用后台服务生成执行工单
        JSONArray resultArray = invokeGenerateMroOrderService(executeOrgId, dataEntity.getPkValue(), isGeneratePanelMroOrder, table, paginationMap);

        // Write-back happens only when the service returned exactly one result per project row. If
        // the counts differ, nothing is written and no error is added.
        if (resultArray.size() == table.rowMap().size()) {
            List<Object[]> values = new ArrayList<>(10);
            // 作业卡分录是一个项目一个工单
            int projectIndex = 0;
            // This walks the same rowMap that built the request, with no change in between, so
            // result i belongs to the i-th project. For example, entries (project 1, card 10,
            // entry 100), (project 1, card 11, entry 101) and (project 2, card 10, entry 102) give
            // two results.
            for (Map.Entry<Long, Map<Long, Long>> projectEntry : table.rowMap().entrySet()) {
                JSONObject result = resultArray.getJSONObject(projectIndex++);
                // status字段表示服务是否执行成功，msg字段中有失败原因
                if (!result.getBooleanValue("status")) {
                    // A failed project cancels the operation but still lets later projects'
                    // successful orders be collected and written.
                    e.setCancel(true);
                    String msg = String.format(ResManager.loadKDString("执行工单服务失败，原因：%s", "ExecuteWorkPackManageGenerateMroOrderOp_6", "mmc-pmpd-opplugin", new Object[0]),
                            result.getString("msg"));
                    operationResult.addErrorInfo(OperationHelper.buildSingleErrorInfo(extendedDataEntity, msg));
                    // 本次创建工单失败后，继续后面的创建
                    continue;
                }

                // 作业卡分录与工单分录按顺序取值，组成SQL执行参数
                Collection<Long> entryIds = projectEntry.getValue().values();
                // 生成的工单分录
                JSONArray workOrderArray = result.getJSONArray("entryentity");
                // Entry IDs are paired with returned orders by position, in the project's column
                // order. In the example, project 1 pairs entry 100 with entryentity[0] and entry
                // 101 with entryentity[1]. If the sizes differ, that project is skipped silently.
                if (entryIds.size() == workOrderArray.size()) {
                    int workOrderIndex = 0;
                    for (Long entryId : entryIds) {
                        JSONObject workOrder = workOrderArray.getJSONObject(workOrderIndex++);
                        long jobId = workOrder.getLongValue("orderid");
                        String jobNo = workOrder.getString("orderno");
                        // The array order (jobId, jobNo, entryId) must match the placeholder order
                        // of the UPDATE statement.
                        values.add(new Object[]{jobId, jobNo, entryId});
                    }
                }
            }

            if (!values.isEmpty()) {
                String updateSql = isGeneratePanelMroOrder ?
                        "UPDATE t_pmpd_panel_jobcard SET fjobid=?, fjobno=? WHERE fentryid=?"
                        : "UPDATE t_pmpd_internal_jobcard SET fjobid=?, fjobno=? WHERE fentryid=?";
                // One batch statement updates all successful entries across every project.
                DB.executeBatch(DBRoute.of("pmc"), updateSql, values);
            }

        }


    }

    /**
     * 调用工单生成服务
     *
     * @param executeOrgId          执行组织ID
     * @param workPackManageId      工作包ID
     * @param isGeneratePanelMroOrder 是否生成线束工单
     * @param table                 分录分组
     * @param paginationMap         分录ID-分页方案
     * @return 服务返回结果
     */
    private JSONArray invokeGenerateMroOrderService(
            long executeOrgId,
            Object workPackManageId,
            boolean isGeneratePanelMroOrder,
            Table<Long, Long, Long> table,
            Map<Long, String> paginationMap) {

        // table.size() counts cells, not projects, so the value here only sizes the array.
        JSONArray paramsArray = new JSONArray(table.size());

        // <线束作业卡分录ID-线束定义ID列表>
        Map<Long, List<Long>> panelDefMap = isGeneratePanelMroOrder ? queryPanelWorkCardList(table.values()) : Collections.emptyMap();

        for (Map.Entry<Long, Map<Long, Long>> projectEntry : table.rowMap().entrySet()) {
            JSONObject params = new JSONObject(5);

            params.put("packageid", workPackManageId);
            params.put("workpacktype", isGeneratePanelMroOrder ? "panelworkpack" : "internalworkpack");
            params.put("orgid", executeOrgId);
            // Each project becomes one request object, and the service is expected to return one
            // result per request in the same order.
            params.put("projectid", projectEntry.getKey());

            JSONArray paramCollection = new JSONArray(projectEntry.getValue().size());

            for (Map.Entry<Long, Long> workCardEntry : projectEntry.getValue().entrySet()) {
                Long workCardId = workCardEntry.getKey();
                Long entryId = workCardEntry.getValue();
                JSONObject param = new JSONObject(3);

                param.put("workcardid", workCardId);
                // Entries with no pagination value, which covers every panel entry, send an empty
                // string.
                param.put("pageseq", paginationMap.getOrDefault(entryId, ""));
                // 生成线束工单的场景下才有线束定义参数
                if (isGeneratePanelMroOrder) {
                    // A job card without panel definitions still sends an empty list rather than
                    // omitting the key.
                    param.put("paneldefids", panelDefMap.getOrDefault(entryId, Collections.emptyList()));
                }
                paramCollection.add(param);
            }

            params.put("entryentity", paramCollection);

            paramsArray.add(params);
        }

        return (JSONArray) DispatchServiceHelper.invokeBizService(
                "mmc",
                "pom",
                "BatchCreateMROOrder",
                "batchCreateMroOrderFromExecPack",
                new Object[]{paramsArray}
        );
    }

    /**
     * 构造线束作业卡与线束定义映射
     *
     * @param panelWorkCardIds 线束作业卡分录主键ID
     * @return 线束作业卡与线束定义映射
     */
    private Map<Long, List<Long>> queryPanelWorkCardList(Collection<Long> panelWorkCardIds) {
        // A single row per sub-entry pairs a panel work card with one panel definition, so a card
        // with several definitions appears on several rows.
        String selectFields = "entryentity.panelworkcardid, entryentity.subentryentity.paneldef";
        // 过滤条件：线束作业卡分录ID在传入的线束作业卡分录ID集合中
        QFilter[] filters = new QFilter[]{
                new QFilter("entryentity.panelworkcardid", "in", panelWorkCardIds)
        };

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                getClass().getSimpleName(),
                "pmpd_panelworkcard_list",
                selectFields,
                filters, null)) {
            // With no matching rows, the caller's getOrDefault turns every lookup into an empty
            // list.
            if (dataSet.isEmpty()) {
                return Collections.emptyMap();
            }

            Map<Long, List<Long>> result = new HashMap<>(16);
            for (Row row : dataSet) {
                Long panelWorkCardId = ObjectConverterWrapper.getLong(row.get(0));
                // Rows whose work-card or definition value converts to 0 are skipped, so no list
                // ever holds a 0 ID.
                if (panelWorkCardId == 0) {
                    continue;
                }

                Long panelDefId = ObjectConverterWrapper.getLong(row.get(1));
                if (panelDefId == 0) {
                    continue;
                }

                // Definitions are grouped under their work card in the order the rows arrive.
                List<Long> panelDefIds = result.computeIfAbsent(panelWorkCardId, k -> new ArrayList<>(10));
                panelDefIds.add(panelDefId);
            }

            return result;

        }

    }

    /**
     * 生成线束或内部作业时，根据项目对勾选的作业卡进行分组
     *
     * @param isGeneratePanelMroOrder 是否生成线束工单
     * @param collection            作业卡分录集合
     * @param paginationMap         传出参数：<作业卡分录ID-分页方案Code>
     * @return <项目，<作业卡ID，作业卡分录ID>>
     */
    private Table<Long, Long, Long> groupByProject(
            boolean isGeneratePanelMroOrder,
            DynamicObjectCollection collection,
            Map<Long, String> paginationMap) {
        DynamicObjectType entryType = collection.getDynamicObjectType();
        ISimpleProperty primaryKey = entryType.getPrimaryKey();

        // 行：项目；
        // 列：作业卡；
        // 值：作业卡分录Id
        Table<Long, Long, Long> table = HashBasedTable.create();

        if (isGeneratePanelMroOrder) {
            for (DynamicObject entry : collection) {
                // 线束作业卡工单还未创建的作业卡需要新建工单
                if (entry.getLong("panel_jobid") != 0) {
                    continue;
                }
                table.put(
                        entry.getLong("panel_project_id"),
                        entry.getLong("panel_jobcard_id"),
                        ObjectConverterWrapper.getLong(primaryKey.getValueFast(entry))
                );
            }
        } else {
            // The selected entry IDs arrive as a JSON string in the operation options. If the
            // option is absent, the set is empty and no internal entry qualifies.
            String selectedEntryIdsStr = getOption().getVariableValue("selectedEntryIds", "");
            Set<Long> selectedEntryIds = StringUtils.isEmpty(selectedEntryIdsStr) ?
                    Collections.emptySet() : SerializationUtils.fromJsonString(selectedEntryIdsStr, HashSet.class);
            for (DynamicObject entry : collection) {
                Long entryId = ObjectConverterWrapper.getLong(primaryKey.getValueFast(entry));
                // 内部工作包只会处理勾选的作业卡分录
                if (!selectedEntryIds.contains(entryId)) {
                    continue;
                }

                if (entry.getLong("internal_jobid") != 0) {
                    continue;
                }

                table.put(
                        entry.getLong("internal_project_id"),
                        entry.getLong("internal_jobcard_id"),
                        entryId);

                // The pagination value is stored under the entry ID, which is how
                // invokeGenerateMroOrderService looks it up.
                paginationMap.put(entryId, entry.getString("internal_pagination"));
            }
        }

        return table;
    }
}
