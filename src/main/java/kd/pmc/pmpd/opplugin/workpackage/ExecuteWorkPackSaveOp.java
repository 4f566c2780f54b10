/*
 * Save operation for execute work pack documents: it registers a validator, then fills job id, job
 * number and job card on entries before the transaction, matching each entry to the rows named in
 * the "workPackEntry" option. The match key is the customer job card number and the trimmed
 * auxiliary code. On import it also gives every entry a new id, assigns supplement numbers and
 * project fields per work pack name, and saves one version report per work pack, and then it
 * stops. Otherwise, when the entry type has both update fields, it gathers stored entries whose
 * card number or version changed and passes them to WorkPackVersionUtils.update4CustomerWorkCard.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.WorkPackageProjectInfo;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;
import kd.pmc.pmpd.common.util.WorkPackVersionUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.opplugin.workpackage.validator.ExecuteWorkPackSaveValidator;

import org.apache.commons.collections4.MapUtils;

/**
 * 执行工作包保存plugin
 */
public class ExecuteWorkPackSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 工作包实际版本变更
     */
    private static final Set<String> UPDATE_FIELDS = Sets.newLinkedHashSetWithExpectedSize(2);
    static {
        // A linked set keeps insertion order, so asyncVerisonDifferenceReport builds each
        // parameter array as card number, then card version, then the entry primary key.
        UPDATE_FIELDS.add("customer_jobcardno");
        UPDATE_FIELDS.add("customer_jobcardversion");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs before beginOperationTransaction, so the fill steps below only see
        // documents that passed it.
        e.addValidator(new ExecuteWorkPackSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //匹配到的入参
        Map<String, ExecuteWorkPackEntryBo> executeWorkPackEntryBoMap = getExecuteWorkPackEntryBoMap();
        // 如果来自导入
        if (WorkPackImportUtils.isFromImport(this.getOption())) {
            // The import path builds its own version reports in fillDataFromImport, so it returns
            // here and the version-difference update below is never run for imports.
            fillDataFromImport(dataEntities, executeWorkPackEntryBoMap);
            return;
        }
        // Outside import, entries that already have a job card are left as they are; only unlinked
        // entries are filled.
        fillData(dataEntities, executeWorkPackEntryBoMap);
        // 分录包含全部更新字段时, 才更新版本差异
        DynamicProperty property = this.billEntityType.getProperty("entryentity");
        // The version update needs the entry type to be an EntryProp whose item type declares
        // every field in UPDATE_FIELDS; if it does not, the fill still happens but no version rows
        // are passed on.
        if (property instanceof EntryProp) {
            EntryProp entryProp = (EntryProp)property;
            DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
            // properties::containsKey checks the entry's declared fields by name, so entry types
            // that lack either field skip the update.
            boolean allMatch = UPDATE_FIELDS.stream().allMatch(properties::containsKey);
            if (!allMatch) {
                return;
            }
            asyncVerisonDifferenceReport(dataEntities);
        }
    }

    /**
     * 填充数据
     * @param dataEntities
     * @param executeWorkPackEntryBoMap
     */
    private void fillData(DynamicObject[] dataEntities, Map<String, ExecuteWorkPackEntryBo> executeWorkPackEntryBoMap) {
        // One builder is shared by all entries; buildUniqueKey clears it before each use, so keys
        // never run into each other.
        StringBuilder uniqueKeyBuilder = new StringBuilder();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                //匹配特定条件
                String customerJobCardStatus = entry.getString("customer_jobcardstatus");
                // Entries whose customer job card status fails the check keep their job fields
                // untouched.
                if (!WorkPackageUtils.checkCustomerWorkCardStatus(customerJobCardStatus)) {
                    continue;
                }
                long workCardId = entry.getLong("jobcard_id");
                // 如果不为空.  不需要次次更新工单id. 和工单卡id
                if (workCardId != 0L) {
                    // A nonzero jobcard_id means the entry was linked before, so it is skipped to
                    // keep its existing job id, number and card.
                    continue;
                }
                // Example: card number "A100" with auxiliary code " X1 " gives the key "A100-X1";
                // when no option entry maps to that key, the lookup returns null and the entry is
                // skipped.
                ExecuteWorkPackEntryBo executeWorkPackEntryBo = executeWorkPackEntryBoMap.get(buildUniqueKey(uniqueKeyBuilder, entry));
                if (executeWorkPackEntryBo == null) {
                    continue;
                }
                // All three job fields are copied from the same queried row, so they stay
                // consistent with one another.
                entry.set("jobid", executeWorkPackEntryBo.getJobId());
                entry.set("jobno", executeWorkPackEntryBo.getJobNo());
                entry.set("jobcard_id", executeWorkPackEntryBo.getJobCardId());
            }
        }
    }

    /**
     * from import
     * @param dataEntities
     * @param executeWorkPackEntryBoMap
     */
    private void fillDataFromImport(DynamicObject[] dataEntities, Map<String, ExecuteWorkPackEntryBo> executeWorkPackEntryBoMap) {
        // The manage id comes from the first document only, so the batch must not be empty and
        // every document is treated as belonging to that same manage record.
        long manageId = dataEntities[0].getLong("manageid");
        //当前单据最大的版本号. 名称 -> 版本号
        Map<String, Integer> name2MaxSupplementNo = getName2MaxSupplementNo();
        //记录名称对应的项目信息
        Map<String, WorkPackageProjectInfo> projectInfoMap = getProjectInfoByName(dataEntities);

        // The header update runs once per batch, and its project info is shared by every name that
        // has no earlier supplement. It may be null, which fillProjectInfo and the project id
        // below both handle.
        WorkPackageProjectInfo workPackageProjectInfo = WorkPackageUtils.updateExecuteWorkPackManageHeader(manageId);
        StringBuilder uniqueKeyBuilder = new StringBuilder();

        /**
         * 每个单据的每个分录ID都是唯一的,
         */
        long[] entryIds = ID.genLongIds(getEntryCount(dataEntities));
        // The index runs across all documents, which is why getEntryCount sizes the id array to
        // the total number of entries in the batch.
        int index = 0;
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                // 设置分录ID
                entry.set("id", entryIds[index++]);
                //匹配特定条件
                String customerJobCardStatus = entry.getString("customer_jobcardstatus");
                // The new id is set before this status check, so skipped entries also get an id,
                // and the version report can refer to each entry by it.
                if (!WorkPackageUtils.checkCustomerWorkCardStatus(customerJobCardStatus)) {
                    continue;
                }
                // Unlike fillData there is no jobcard_id check here, because imported entries have
                // just been given new ids and have no earlier link.
                ExecuteWorkPackEntryBo executeWorkPackEntryBo = executeWorkPackEntryBoMap.get(buildUniqueKey(uniqueKeyBuilder, entry));
                if (executeWorkPackEntryBo == null) {
                    continue;
                }
                entry.set("jobid", executeWorkPackEntryBo.getJobId());
                entry.set("jobno", executeWorkPackEntryBo.getJobNo());
                entry.set("jobcard_id", executeWorkPackEntryBo.getJobCardId());
            }
            // Supplement numbering is kept per work pack name across the whole batch, using the
            // maximum numbers passed in the "supplementNo" option.
            String name = dataEntity.getString("name");
            //版本号
            Integer maxSupplementNo = name2MaxSupplementNo.get(name);
            // A name with no earlier version starts at supplement "0" and takes the project info
            // returned by the header update. Both are recorded, so a second work pack with this
            // name in the batch gets "1" and the same project.
            if (maxSupplementNo == null) {
                dataEntity.set("supplement", "0");
                name2MaxSupplementNo.put(name, 0);
                projectInfoMap.put(name, workPackageProjectInfo);
                fillProjectInfo(workPackageProjectInfo, dataEntity);
            } else {
                // Example: a stored maximum of 2 sets supplement "3" and stores 3, so the next
                // document with the same name in the batch gets "4".
                maxSupplementNo = maxSupplementNo + 1;
                dataEntity.set("supplement", String.valueOf(maxSupplementNo));
                name2MaxSupplementNo.put(name, maxSupplementNo);
                // The project info comes from getProjectInfoByName or from an earlier document
                // with this name in the batch; it is null when the name had no project, and
                // fillProjectInfo then writes a default, empty info.
                WorkPackageProjectInfo projectInfo = projectInfoMap.get(name);
                fillProjectInfo(projectInfo, dataEntity);
            }
        }

        // Every version report in the batch uses the header-update project, not the project of
        // each name; when the header update returns null it uses 0.
        long projectId = workPackageProjectInfo == null ? 0L : workPackageProjectInfo.getProjectId();
        createVersionReport(dataEntities, manageId, projectId);
    }

    /**
     * 填充项目信息
     * @param workPackageProjectInfo
     * @param dataEntity
     */
    private void fillProjectInfo(WorkPackageProjectInfo workPackageProjectInfo, DynamicObject dataEntity){
        // A null info is replaced with a fresh default object, so the document's five project
        // fields are still overwritten instead of keeping earlier values.
        if (workPackageProjectInfo == null) {
            workPackageProjectInfo = new WorkPackageProjectInfo();
        }
        dataEntity.set("project_id", workPackageProjectInfo.getProjectId());
        dataEntity.set("contractid", workPackageProjectInfo.getContractId());
        dataEntity.set("contractno", workPackageProjectInfo.getContractNo());
        dataEntity.set("checktype_id", workPackageProjectInfo.getCheckTypeId());
        dataEntity.set("workscope_id", workPackageProjectInfo.getWorkScopeId());
    }

    /**
     * 按名称获取项目信息
     *
     * @param dataEntities
     * @return
     */
    private Map<String, WorkPackageProjectInfo> getProjectInfoByName(DynamicObject[] dataEntities) {
        //名称到项目id映射
        Map<String, Long> name2Project = getName2Project();

        // 项目id集合
        Set<Long> projectIds = new HashSet<>();
        // Only names of documents in this batch add project ids, so the info query is limited to
        // projects this batch can use.
        for (DynamicObject dataEntity : dataEntities) {
            String name = dataEntity.getString("name");
            Long projectId = name2Project.get(name);
            if (projectId != null) {
                projectIds.add(projectId);
            }
        }

        Map<String, WorkPackageProjectInfo> resultMap = new HashMap<>(16);
        // A single bulk lookup loads info for all the collected projects at once.
        Map<Object, WorkPackageProjectInfo> projectInfoMap = WorkPackageUtils.getWorkPackageProjectInfo(projectIds.toArray());
        // Every name in the option map gets an entry, including names not in the batch; names
        // whose project has no info are mapped to null.
        for (Map.Entry<String, Long> entry : name2Project.entrySet()) {
            resultMap.put(entry.getKey(), projectInfoMap.get(entry.getValue()));
        }
        return resultMap;
    }

    /**
     * 创建版本差异报告
     *
     * @param dataEntities
     */
    private void createVersionReport(DynamicObject[] dataEntities, long executeWorkPackageManageId, long projectId) {
        List<DynamicObject> versionReports = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            // Each report is tied to the work pack by the document's primary key value, which is
            // cast to Long.
            DynamicObject versionReport = createVersionReport(executeWorkPackageManageId, projectId, (Long) dataEntity.getPkValue());
            DynamicObjectCollection entryCollection = versionReport.getDynamicObjectCollection("entryentity");

            // Within one report, entries are grouped by status: one report entry for each distinct
            // status, in the order it first appears, each holding one sub-entry per work pack
            // entry.
            Map<String, DynamicObject> statusEntryMap = new HashMap<>(16);

            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                String customerJobCardStatus = entry.getString("customer_jobcardstatus");
                // 如果状态为空
                if (StringUtils.isBlank(customerJobCardStatus)) {
                    // Entries with a blank status do not appear in the report at all.
                    continue;
                }
                // Example: statuses A, B, A give report entry seq 1 for A with two sub-entries and
                // seq 2 for B with one.
                DynamicObject reportEntry = statusEntryMap.computeIfAbsent(customerJobCardStatus, k -> {
                    DynamicObject dynamicObject = entryCollection.addNew();
                    // The sequence is read after addNew, so it starts at 1 and equals the row's
                    // position.
                    dynamicObject.set("seq", entryCollection.size());
                    dynamicObject.set("customer_jobcardstatus", customerJobCardStatus);
                    return dynamicObject;
                });

                DynamicObjectCollection reportSubEntryCollection = reportEntry.getDynamicObjectCollection("subentryentity");
                DynamicObject reportSubEntry = reportSubEntryCollection.addNew();
                reportSubEntry.set("seq", reportSubEntryCollection.size());

                // The work pack entry id was assigned in fillDataFromImport, which links this
                // sub-entry back to its source entry.
                reportSubEntry.set("workpackentryid", entry.getLong("id"));
                reportSubEntry.set("customer_jobcardno", entry.getString("customer_jobcardno"));
                reportSubEntry.set("customer_jobcardversion", entry.getString("customer_jobcardversion"));
                // The work order and job card are copied only for statuses that pass the same
                // check used when filling, so other statuses keep only the card number and
                // version.
                if (WorkPackageUtils.checkCustomerWorkCardStatus(customerJobCardStatus)) {
                    reportSubEntry.set("workorder_id", entry.getLong("jobid"));
                    reportSubEntry.set("jobcard_id", entry.getLong("jobcard_id"));
                }
            }
            versionReports.add(versionReport);
        }
        // All reports for the batch are saved together in one call, after every document has been
        // processed.
        SaveServiceHelper.save(versionReports.toArray(new DynamicObject[0]));
    }

    /**
     * 创建版本差异报告对象
     *
     * @param executeWorkPackageManageId
     * @param workPackId
     * @return
     */
    private DynamicObject createVersionReport(long executeWorkPackageManageId, long projectId, long workPackId) {
        // The new report holds only the manage, project and work pack links; its entries are added
        // by the caller.
        DynamicObject versionReport = new DynamicObject(MetadataServiceHelper.getDataEntityType("pmpd_workpack_versionrpt"));
        versionReport.set("executeworkpackmanage_id", executeWorkPackageManageId);
        versionReport.set("project", projectId);
        versionReport.set("workpack_id", workPackId);
        return versionReport;
    }

    /**
     * 构建唯一key
     *
     * @param uniqueKeyBuilder
     * @param entry
     * @return
     */
    private String buildUniqueKey(StringBuilder uniqueKeyBuilder, DynamicObject entry) {
        // The builder is cleared on each call, so the returned key contains only this entry's
        // values.
        uniqueKeyBuilder.setLength(0);
        //客户工作卡号-辅助编码
        uniqueKeyBuilder.append(entry.getString("customer_jobcardno")).append('-').append(entry.getString("auxiliarycode").trim());
        return uniqueKeyBuilder.toString();
    }

    /**
     * 获取条目数
     *
     * @param dataEntities
     * @return
     */
    private int getEntryCount(DynamicObject[] dataEntities) {
        // The total covers the entries of every document, which is the number of ids
        // fillDataFromImport needs.
        int count = 0;
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            count += collection.size();
        }
        return count;
    }

    /**
     * 获取执行工作包分录信息, 唯一key -> 分录信息
     *
     * @return
     */
    private Map<String, ExecuteWorkPackEntryBo> getExecuteWorkPackEntryBoMap() {
        //执行工作包条目ID -> 唯一key
        String json = this.getOption().getVariableValue("workPackEntry", "");
        // The option JSON maps each source entry id, written as a string, to its unique key; a
        // missing or empty option gives an empty result, and no query is run.
        @SuppressWarnings("unchecked")
        Map<String, String> workPackEntryStrMap = StringUtils.isEmpty(json) ? Collections.emptyMap() : SerializationUtils.fromJsonString(json, HashMap.class);
        if (MapUtils.isEmpty(workPackEntryStrMap)) {
            return Collections.emptyMap();
        }

        // Keys are parsed to long to match the entry id column; when two keys parse to the same
        // number the first one is kept, and a key that is not numeric makes parseLong throw.
        Map<Long, String> workPackEntryMap = workPackEntryStrMap.entrySet().stream().collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue, (k1, k2) -> k1));

        Map<String, ExecuteWorkPackEntryBo> resultMap = new HashMap<>(16);
        String selectFields = "entryentity.id, entryentity.jobid, entryentity.jobno, entryentity.jobcard";
        // The filter on entryentity limits the query to the entries listed in the option.
        QFilter[] filters = new QFilter[]{new QFilter("entryentity", "in", workPackEntryMap.keySet())};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pmpd_exec_workpack", selectFields, filters, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ExecuteWorkPackEntryBo executeWorkPackEntryBo = new ExecuteWorkPackEntryBo();
                executeWorkPackEntryBo.setJobId(ObjectConverterWrapper.getLong(row.get(1)));
                executeWorkPackEntryBo.setJobNo(ObjectConverterWrapper.getString(row.get(2)));
                executeWorkPackEntryBo.setJobCardId(ObjectConverterWrapper.getLong(row.get(3)));
                // Columns follow selectFields: 0 is the entry id, 1 the job id, 2 the job number,
                // 3 the job card. An id with no key is stored under "", and a later row with the
                // same key replaces an earlier one.
                String uniqueKey = workPackEntryMap.getOrDefault(ObjectConverterWrapper.getLong(row.get(0)), "");
                resultMap.put(uniqueKey, executeWorkPackEntryBo);
            }
        }

        return resultMap;
    }

    /**
     * 获取名称到最大补充号的映射
     *
     * @return
     */
    private Map<String, Integer> getName2MaxSupplementNo() {
        // The "supplementNo" option maps each work pack name to the highest supplement number
        // already used; without it, the map is empty and every name counts as new.
        String json = this.getOption().getVariableValue("supplementNo", "");
        @SuppressWarnings("unchecked")
        Map<String, Integer> map = StringUtils.isEmpty(json) ? Collections.emptyMap() : SerializationUtils.fromJsonString(json, HashMap.class);
        return map;
    }

    /**
     * 获取名称到项目的映射
     *
     * @return
     */
    private Map<String, Long> getName2Project() {
        // The "name2Project" option maps each work pack name to its project id, which
        // getProjectInfoByName uses to load project info.
        String json = this.getOption().getVariableValue("name2Project", "");
        Map<String, Long> name2ProjectMap = StringUtils.isEmpty(json) ? Collections.emptyMap() : SerializationUtils.fromJsonString(json, HashMap.class);
        return name2ProjectMap;
    }

    /**
     * 异步版本差异报告
     *
     * @param dataEntities
     */
    private void asyncVerisonDifferenceReport(DynamicObject[] dataEntities) {
        List<Object[]> paramsList = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                DataEntityState dataEntityState = entry.getDataEntityState();
                // Only entries loaded from the database and changed in this save count; new
                // entries and unchanged ones are skipped.
                if (!dataEntityState.getFromDatabase() || !dataEntityState.getDataEntityDirty()) {
                    continue;
                }
                List<IDataEntityProperty> entityProperties = dataEntityState.GetDirtyProperties();
                // An entry also needs a change in at least one UPDATE_FIELDS field; changes to
                // other fields alone send no update.
                if (!entityProperties.stream().anyMatch(iDataEntityProperty -> UPDATE_FIELDS.contains(iDataEntityProperty.getName()))){
                    continue;
                }
                List<Object> params = Lists.newArrayListWithExpectedSize(3);
                // The order of UPDATE_FIELDS fixes the array layout: card number, card version,
                // then the primary key added below.
                for (String updateField : UPDATE_FIELDS) {
                    params.add(entry.get(updateField));
                }

                params.add(entry.getPkValue());
                paramsList.add(params.toArray());
            }
        }
        // The list is passed on even when no entry qualified.
        WorkPackVersionUtils.update4CustomerWorkCard(paramsList);
    }

    /**
     * 执行工作包条目业务对象
     */
    private static class ExecuteWorkPackEntryBo {
        /**
         * These fields hold the job id, job number and job card read from one queried entry row,
         * and fillData and fillDataFromImport copy them onto matching entries.
         */
        private long jobId;
        private String jobNo;
        private long jobCardId;

        public ExecuteWorkPackEntryBo() {
        }

        public long getJobId() {
            return this.jobId;
        }

        public void setJobId(long jobId) {
            this.jobId = jobId;
        }

        public String getJobNo() {
            return this.jobNo;
        }

        public void setJobNo(String jobNo) {
            this.jobNo = jobNo;
        }

        public long getJobCardId() {
            return this.jobCardId;
        }

        public void setJobCardId(long jobCardId) {
            this.jobCardId = jobCardId;
        }
    }
}
