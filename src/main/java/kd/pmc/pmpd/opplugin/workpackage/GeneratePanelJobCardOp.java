/*
 * Fills the panel job card entries of an execute-work-package manage bill, then records the data
 * derived from them. Before the save transaction it reads the bill's execute work packages and
 * maps their job cards to projects. It then maps the panels on those job cards, plus panels from
 * imported comparison records, to projects, sums each panel's hours by hour type and groups panels
 * by function location. Route cards found for those zones yield one entry per project and job
 * card, whose hours add up the panels of the matching hour type. The bill is sorted and saved and
 * the packages' status set, while a pool thread rebuilds the comparison records and result lists
 * in one transaction; the manageId field, set first, scopes every query, including that thread's.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 生成面板派工卡插件
 */
public class GeneratePanelJobCardOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(GeneratePanelJobCardOp.class);
    /**
     * Primary key of the bill being processed. It is set at the start of
     * beforeExecuteOperationTransaction and read by every query, delete and new object that
     * follows, so none of those methods works before it is set. The pool task started in
     * asyncSaveData reads it too.
     */
    private Object manageId;

    /**
     * Any step that adds an error cancels the operation before anything is saved. On success the
     * bill is saved with its new entries before the packages' status is changed.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the first valid data entity is processed, and its id scopes every later step.
        ExtendedDataEntity extendedDataEntity = e.getValidExtDataEntities().get(0);
        manageId = extendedDataEntity.getBillPkId();
        List<Object> executeWorkPackageIds = listExecuteWorkPackageId();
        if (executeWorkPackageIds.isEmpty()) {
            // If no execute work package carries this manageId, the operation stops here, before
            // any other lookup is made.
            e.setCancel(true);
            final OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity, LocaleStringHelper.buildEmptyQueryResultMsg(
                    "pmpd_exec_workpack", "entryentity"));
            operationResult.addErrorInfo(operateErrorInfo);
            return;
        }

        // startFillPanelJobCard reports problems only by adding errors to operationResult, so
        // success is checked here rather than through a return value.
        startFillPanelJobCard(extendedDataEntity, executeWorkPackageIds);
        if (!operationResult.isSuccess()) {
            e.setCancel(true);
            return;
        }

        // The entries added by fillPanelJobCard already carry ids set there. This save stores them
        // under those ids, which the result list entries built on the pool thread also reference.
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        sort(dataEntity);
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        // Runs only after the save, so the packages are marked only when the bill was stored.
        updateExecuteWorkPackageStatus(executeWorkPackageIds);
    }

    /**
     * 按卡工时类型、区域编号排序面板派工卡分录，并重排序号
     */
    private void sort(DynamicObject dataEntity) {
        // Entries without a job card go first. The rest are ordered by their job card's hour type
        // string and, for equal types, by zone number when both job cards have a zone; otherwise
        // they count as equal. E.g. (B, Z2), (A, Z9), (A, Z1) sort as A-Z1, A-Z9, B-Z2.
        final DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entry_panel_jobcard");
        collection.sort((o1, o2) -> {
            DynamicObject currentWorkCard = o1.getDynamicObject("panel_jobcard");
            if (currentWorkCard == null) {
                return -1;
            }

            DynamicObject nextWorkCard = o2.getDynamicObject("panel_jobcard");
            if (nextWorkCard == null) {
                return 1;
            }

            String currentHourType = currentWorkCard.getString("cardhourtype");
            String nextHourType = nextWorkCard.getString("cardhourtype");
            int result = currentHourType.compareTo(nextHourType);
            if (result == 0) {
                DynamicObject currentZone = currentWorkCard.getDynamicObject("zone");
                DynamicObject nextZone = nextWorkCard.getDynamicObject("zone");
                if (currentZone != null && nextZone != null) {
                    return currentZone.getString("number").compareTo(nextZone.getString("number"));
                }
            }

            return result;
        });

        // New entries got their seq in map iteration order, so numbers are rewritten 1..n to match
        // the sorted positions.
        int seq = 1;
        for (DynamicObject dynamicObject : collection) {
            dynamicObject.set("seq", seq++);
        }
    }

    /**
     * Maps panel id to project ids from this bill's comparison records whose source is "import",
     * skipping rows with a zero project or panel id. buildPanel2ProjectMap uses the returned map
     * as a mutable seed and extends it.
     */
    private Map<Long, Set<Long>> queryImportedPanelComparsionTableRecord() {
        final String selectFields = "project, entryentity.subentryentity.paneldef";

        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("manageid", "=", manageId);
        filters[1] = new QFilter("source", "=", "import");

        final Map<Long, Set<Long>> result = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "pmpd_panel_comparsion",
                selectFields,
                filters, null)) {
            for (Row row : dataSet) {
                final Long projectId = ObjectConverterWrapper.getLong(row.get(0));
                if (projectId == 0) {
                    continue;
                }

                final Long panelId = ObjectConverterWrapper.getLong(row.get(1));
                if (panelId == 0) {
                    continue;
                }

                // Keyed by panel, so a panel imported for two projects maps to both of them.
                Set<Long> projectIds = result.computeIfAbsent(panelId, k -> new HashSet<>(16));
                projectIds.add(projectId);
            }
        }

        return result;
    }

    /**
     * Each package is written through a new object that holds only its id and the status "D",
     * built without loading the package; SaveServiceHelper.update then writes it for each id.
     */
    private void updateExecuteWorkPackageStatus(List<Object> executeWorkPackageIds) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmpd_exec_workpack");
        DynamicObject[] result = executeWorkPackageIds.stream().map(executeWorkPackageId -> {
            DynamicObject dynamicObject = new DynamicObject(dt, executeWorkPackageId);
            dynamicObject.set("billstatus", "D");
            return dynamicObject;
        }).toArray(DynamicObject[]::new);
        SaveServiceHelper.update(result);
    }

    /**
     * Runs three lookups in sequence: job card to projects, then panel to projects, then panel
     * hours with zone grouping. Each of the first two stops with an error and a log line when its
     * map is empty; the third feeds fillPanelJobCard.
     */
    private void startFillPanelJobCard(ExtendedDataEntity extendedDataEntity, List<Object> executeWorkPackageIds) {
        // Empty when no package row has both a non-zero project and a non-zero job card.
        final Map<Long, Set<Long>> jobCardId2ProjectIdMap = buildWorkCard2ProjectMap(executeWorkPackageIds);
        if (jobCardId2ProjectIdMap.isEmpty()) {
            MainEntityType dt = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
            final OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，获取“%1$s”的“%2$s”或“%3$s”数据为空。", "GeneratePanelJobCardOp_5", "mmc-pmpd-opplugin"),
                            LocaleStringHelper.getEntityDisplayName(dt),
                            LocaleStringHelper.getPropertyDisplayName(dt, "project"),
                            LocaleStringHelper.getPropertyDisplayName(dt, "entryentity.jobcard")));
            operationResult.addErrorInfo(operateErrorInfo);
            LOG.info("[GeneratePanelJobCardOp] The project number or job card of the execution work package is empty. manageId: {}, executeWorkPackageIds: {}",
                    manageId, executeWorkPackageIds);

            return;
        }

        // Empty when none of the job cards can be loaded, or when they list no panel and no
        // imported comparison record exists.
        final Map<Long, Set<Long>> panelId2ProjectIdMap = buildPanel2ProjectMap(jobCardId2ProjectIdMap);
        if (panelId2ProjectIdMap.isEmpty()) {
            MainEntityType executeWorkPackDt = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
            final OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，由“%1$s”的“%2$s”查询“%3$s”结果为空。", "GeneratePanelJobCardOp_6", "mmc-pmpd-opplugin"),
                            LocaleStringHelper.getEntityDisplayName(executeWorkPackDt),
                            LocaleStringHelper.getPropertyDisplayName(executeWorkPackDt, "entryentity.jobcard"),
                            LocaleStringHelper.getPropertyDisplayName(MetadataServiceHelper.getDataEntityType("mpdm_mrocardroute"),
                                    "entryentity1")));
            operationResult.addErrorInfo(operateErrorInfo);
            LOG.info("[GeneratePanelJobCardOp] The panel data of the job card is empty. manageId: {}, jobCardIds: {}",
                    manageId, jobCardId2ProjectIdMap.keySet());
            return;
        }

        // Filled as an out-parameter by buildPanelInfoMap. It maps each zone (function location)
        // id to the ids of the panels in it.
        final Map<Long, Set<Long>> zoneId2PanelIdMap = new HashMap<>(16);
        final Map<Long, Map<String, BigDecimal>> panelInfoMap = buildPanelInfoMap(panelId2ProjectIdMap, zoneId2PanelIdMap);
        fillPanelJobCard(extendedDataEntity, panelId2ProjectIdMap, panelInfoMap, zoneId2PanelIdMap, executeWorkPackageIds);
    }

    /**
     * Saves one result list per project/job-card key collected in fillPanelJobCard; each already
     * holds its entry and its panel sub-entries. It runs inside the transaction opened in
     * asyncSaveData, after genPanelComparsionTable.
     */
    private void genPanelWorkCardList(Map<String, PanelWorkCardBo> panelWorkCardBoMap, List<Object> keptPanelWorkCardIds) {
        List<DynamicObject> dataEntities = Lists.newArrayListWithExpectedSize(panelWorkCardBoMap.size());
        for (PanelWorkCardBo panelWorkCardBo : panelWorkCardBoMap.values()) {
            dataEntities.add(panelWorkCardBo.getPanelWorkCardList());
        }

        if (CollectionUtils.isNotEmpty(dataEntities)) {
            // The delete runs only when there is something to save. The earlier result lists of
            // this manageId, but for those of the kept entries, are then replaced by the new ones,
            // one list per project/job-card key.
            DeleteServiceHelper.delete("pmpd_panelworkcard_list", new QFilter[] { new QFilter("executeworkpackmanage_id", "=", manageId),
                    new QFilter("entryentity.panelworkcardid", "not in", keptPanelWorkCardIds) });
            SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 生成面板对比表
     */
    private void genPanelComparsionTable(List<Object> executeWorkPackageIds) {
        // Rebuilds this bill's comparison records that did not come from import. It makes one
        // record per project, one entry per job card under its customer job card number, and one
        // sub-entry per panel of that job card with the panel's summed hours. Imported records
        // stay because the delete below excludes source "import".
        final String selectFields = "project, entryentity.customer_jobcardno, entryentity.jobcard";
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", executeWorkPackageIds)};
        try (DataSet dataSet = ORM.create().queryDataSet(this.getClass().getSimpleName(), "pmpd_exec_workpack", selectFields, filters)) {
            // With no package rows, the existing generated comparison records are left unchanged.
            if (dataSet.isEmpty()) {
                return;
            }

            final Map<Long, Map<String, Set<Long>>> project2JobCard = new HashMap<>(16);
            final Set<Long> allJobCard = new HashSet<>(16);
            for (Row row : dataSet) {
                Long projectId = row.getLong(0);
                if (projectId == 0) {
                    continue;
                }

                Long jobCardId = row.getLong(2);
                if (jobCardId == 0) {
                    continue;
                }

                // Groups by project, then by customer job card number. A job card listed under two
                // numbers in one project gets an entry under each, while a repeated pair adds only
                // one.
                Map<String, Set<Long>> customerJobCardNo2JobCardId = project2JobCard.computeIfAbsent(projectId, k -> new HashMap<>(16));
                Set<Long> jobCardIdSet = customerJobCardNo2JobCardId.computeIfAbsent(row.getString(1), k -> new HashSet<>(16));
                jobCardIdSet.add(jobCardId);
                allJobCard.add(jobCardId);
            }

            // Also returns before the delete when no row has both ids, keeping the old records.
            if (allJobCard.isEmpty()) {
                return;
            }

            final Set<String> selectFieldSet = Sets.newHashSet("entryentity1.panelnumber", "entryentity1.panelsumhours");
            // A sub-type of mpdm_mrocardroute limits loading to the panel number and summed hours
            // of the route cards' panel entries.
            DynamicObjectType queryType = EntityMetadataCache.getSubDataEntityType("mpdm_mrocardroute", selectFieldSet);
            final Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(allJobCard.toArray(), queryType);
            MainEntityType dt = EntityMetadataCache.getDataEntityType("pmpd_panel_comparsion");
            List<DynamicObject> list = Lists.newArrayListWithExpectedSize(project2JobCard.size());
            for (Map.Entry<Long, Map<String, Set<Long>>> projectEntry : project2JobCard.entrySet()) {
                DynamicObject dynamicObject = new DynamicObject(dt);
                dynamicObject.set("manageid", manageId);
                dynamicObject.set("project_id", projectEntry.getKey());
                // Marks the record as generated, so the next run's delete (source not "import")
                // replaces it. Imported records survive and still feed
                // queryImportedPanelComparsionTableRecord.
                dynamicObject.set("source", "executeworkpack");
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                Map<String, Set<Long>> customerJobCardNo2JobCardId = projectEntry.getValue();
                int entrySeq = 1;
                for (Map.Entry<String, Set<Long>> customerJobCardNoEntry : customerJobCardNo2JobCardId.entrySet()) {
                    String customerJobCardNo = customerJobCardNoEntry.getKey();
                    for (Long jobCardId : customerJobCardNoEntry.getValue()) {
                        DynamicObject entry = entryEntity.addNew();
                        entry.set("seq", entrySeq++);
                        entry.set("customer_jobcardno", customerJobCardNo);
                        entry.set("jobcard_id", jobCardId);
                        DynamicObject jobCard = cache.get(jobCardId);
                        // A job card that couldn't be loaded still gets its entry, only without
                        // panel sub-entries.
                        if (jobCard == null) {
                            continue;
                        }

                        int subEntrySeq = 1;
                        DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                        DynamicObjectCollection panelCollection = jobCard.getDynamicObjectCollection("entryentity1");
                        for (DynamicObject panel : panelCollection) {
                            DynamicObject subEntry = subEntryEntity.addNew();
                            subEntry.set("seq", subEntrySeq++);
                            subEntry.set("paneldef_id", panel.get("panelnumber_id"));
                            subEntry.set("panelhours", panel.get("panelsumhours"));
                        }
                    }
                }

                list.add(dynamicObject);
            }

            if (!list.isEmpty()) {
                // Delete and save run inside the caller's transaction, so the replacement goes
                // together with the result lists.
                QFilter[] deleteFilters = new QFilter[2];
                deleteFilters[0] = new QFilter("manageid", "=", manageId);
                deleteFilters[1] = new QFilter("source", "!=", "import");
                DeleteServiceHelper.delete("pmpd_panel_comparsion", deleteFilters);
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * For each route card in the panels' zones, every panel of that zone with hours of the card's
     * hour type adds to one entry per project and job card, for each project linked to the panel.
     * Pairs already among kept entries are skipped. Example: card J, type T, zone Z, has panels P1
     * (T: 2.5) and P2 (T: 1.5), both for project X. P1 creates entry X_J with 2.5 hours, and P2
     * raises it to 4.0 and adds a second sub-entry to the result list entry, whose total becomes
     * 4.0.
     */
    private void fillPanelJobCard(ExtendedDataEntity extendedDataEntity,
                                  Map<Long, Set<Long>> panelId2ProjectIdSet,
                                  Map<Long, Map<String, BigDecimal>> panelInfoMap,
                                  Map<Long, Set<Long>> zoneId2PanelIdSet,
                                  List<Object> executeWorkPackageIds) {
        // An empty zone set or no matching route card ends with an error before the bill's entries
        // are touched.
        final Map<Object, DynamicObject> cache = queryWorkCardByZone(zoneId2PanelIdSet.keySet());
        if (cache.isEmpty()) {
            final OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，由“%1$s”查询“%2$s”结果为空。", "GeneratePanelJobCardOp_7", "mmc-pmpd-opplugin"),
                            LocaleStringHelper.getPropertyDisplayName("mpdm_paneldef", "functionlocation"),
                            LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack_manage", "entry_panel_jobcard")));
            operationResult.addErrorInfo(operateErrorInfo);
            LOG.info("[GeneratePanelJobCardOp] Query job card data according to functional location is empty. manageId: {}, zoneIds: {}",
                    manageId, zoneId2PanelIdSet.keySet());
            return;
        }

        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        final DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entry_panel_jobcard");
        // Removes entries whose panel_jobid is zero, renumbers the rest and returns their
        // project/job-card keys. It must run before the loop, so that skipping checks only kept
        // entries and new seq values follow theirs.
        final Set<String> uniqueKeySet = processExistedPanelJobCard(collection);
        // The entries left are the kept ones; their result lists stay.
        final List<Object> keptPanelWorkCardIds = new ArrayList<>(collection.size());
        for (DynamicObject keptEntry : collection) {
            keptPanelWorkCardIds.add(keptEntry.getPkValue());
        }
        final StringBuilder sb = new StringBuilder();
        // Property handles are taken from the first cached route card and reused with getValueFast
        // for every card in the loop.
        final DynamicObjectType dt = Lists.newArrayList(cache.values()).get(0).getDynamicObjectType();
        final ISimpleProperty idProp = dt.getPrimaryKey();
        final DataEntityPropertyCollection properties = dt.getProperties();
        final IDataEntityProperty zoneIdProp = properties.get("zone_id");
        final IDataEntityProperty panelWorkHourTypeProp = properties.get("cardhourtype");
        final Map<String, PanelWorkCardBo> panelWordCardCache = new HashMap<>(16);
        boolean modified = false;
        for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
            final DynamicObject jobCard = entry.getValue();
            final Object jobCardId = idProp.getValueFast(jobCard);
            final String panelWorkHourType = ObjectConverterWrapper.getString(panelWorkHourTypeProp.getValueFast(jobCard));
            final Long zoneId = ObjectConverterWrapper.getLong(zoneIdProp.getValueFast(jobCard));
            // A zone with no panels, or a panel with no projects or hours, yields an empty
            // default, so the inner loops simply do nothing.
            Set<Long> panelIdSset = zoneId2PanelIdSet.getOrDefault(zoneId, Collections.emptySet());
            for (Long panelId : panelIdSset) {
                Map<String, BigDecimal> workHourType2Hours = panelInfoMap.getOrDefault(panelId, Collections.emptyMap());
                final Set<Long> projectIdSet = panelId2ProjectIdSet.getOrDefault(panelId, Collections.emptySet());
                // Null when the panel has no hours of this card's hour type; such a panel adds
                // nothing to the card.
                final BigDecimal workHours = workHourType2Hours.get(panelWorkHourType);
                if (workHours == null) {
                    continue;
                }

                // The key joins the project id and job card id with '_', e.g. 11_22, and is
                // compared with the keys from processExistedPanelJobCard.
                for (Long projectId : projectIdSet) {
                    // 存在就跳过，不生成面板派工卡
                    String uniqueKey = sb.append(projectId).append('_').append(jobCardId).toString();
                    // Resets the shared builder so the next key starts empty.
                    sb.setLength(0);
                    if (uniqueKeySet.contains(uniqueKey)) {
                        continue;
                    }

                    modified = true;
                    // The first hit of a key creates the bill entry and its result list. Later
                    // hits from other panels of the same zone only add hours.
                    PanelWorkCardBo panelWorkCardBo = panelWordCardCache.get(uniqueKey);
                    if (panelWorkCardBo == null) {
                        final DynamicObject panelWorkCardEntry = collection.addNew();
                        // 加序号
                        panelWorkCardEntry.set("seq", collection.size());
                        panelWorkCardEntry.set("panel_project_id", projectId);
                        panelWorkCardEntry.set("panel_jobcard", jobCard);
                        panelWorkCardEntry.set("panel_jobcard_id", jobCardId);
                        panelWorkCardEntry.set("panel_workhours", workHours);
                        // Each key gets its own result list for its project, with a single entry
                        // for this job card, so a project with two job cards yields two lists.
                        final DynamicObject panelWorkCardList = newPanelWorkCardList(projectId);
                        final DynamicObject panelWorkCardListEntry = initPanelWorkCardListEntry(jobCardId, zoneId, panelId, workHours, panelWorkCardList);

                        panelWorkCardBo = new PanelWorkCardBo();
                        panelWorkCardBo.setPanelWorkCardEntry(panelWorkCardEntry);
                        panelWorkCardBo.setPanelWorkCardList(panelWorkCardList);
                        panelWorkCardBo.setPanelWorkCardListEntry(panelWorkCardListEntry);
                        panelWordCardCache.put(uniqueKey, panelWorkCardBo);
                    } else {
                        // Running total: the previous hours plus this panel's hours. It is written
                        // to the bill entry here and as the result list entry's total.
                        final BigDecimal summary = panelWorkCardBo.getPanelWorkCardEntry().getBigDecimal("panel_workhours").add(workHours);
                        panelWorkCardBo.getPanelWorkCardEntry().set("panel_workhours", summary);
                        addPanelInfo4PanelWorkCardList(panelWorkCardBo, panelId, workHours, summary);
                    }
                }
            }
        }

        // modified is set only where a key is created or extended, so panelWordCardCache is
        // non-empty in this branch.
        if (modified) {
            // One id per key is generated in a single call. The same value goes to the bill entry
            // and to its result list entry's panelworkcardid, linking the two across separate
            // saves.
            long[] panelWorkCardIds = ID.genLongIds(panelWordCardCache.size());
            int count = 0;
            for (Map.Entry<String, PanelWorkCardBo> entry: panelWordCardCache.entrySet()) {
                long panelWorkCardId = panelWorkCardIds[count++];
                entry.getValue().getPanelWorkCardEntry().set("id", panelWorkCardId);
                entry.getValue().getPanelWorkCardListEntry().set("panelworkcardid", panelWorkCardId);
            }

            // The caller doesn't wait for the derived records; they are built on a pool thread.
            asyncSaveData(executeWorkPackageIds, panelWordCardCache, keptPanelWorkCardIds);
        } else {
            // 没有新增任何面板派工卡
            final OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(extendedDataEntity,
                    String.format(ResManager.loadKDString("操作失败，可能的原因是：1、“%1$s”已存在；2、“%2$s”不匹配。", "GeneratePanelJobCardOp_8", "mmc-pmpd-opplugin"),
                            LocaleStringHelper.getPropertyDisplayName(MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack_manage"),
                                    "entry_panel_jobcard.panel_jobcard"),
                            LocaleStringHelper.getPropertyDisplayName("mpdm_mrocardroute", "cardhourtype")));
            operationResult.addErrorInfo(operateErrorInfo);
            LOG.info("[GeneratePanelJobCardOp] Panel hours type mismatch. manageId: {}, jobCardIds: {}",
                    manageId, cache.keySet());
        }
    }

    /**
     * Starts a one-off pool task that runs genPanelComparsionTable, then genPanelWorkCardList,
     * inside one transaction via TXServiceHelper. Any exception there is caught on that thread, so
     * the caller's operation result doesn't reflect it.
     */
    private void asyncSaveData(List<Object> executeWorkPackageIds, Map<String, PanelWorkCardBo> panelWordCardCache,
                               List<Object> keptPanelWorkCardIds) {
        // 开启一个线程生成关联数据
        ThreadPools.executeOnce("PMPD-generatePanelComparsionTable", () -> {
            try {
                TXServiceHelper.executeWithTX(() -> {
                    genPanelComparsionTable(executeWorkPackageIds);
                    genPanelWorkCardList(panelWordCardCache, keptPanelWorkCardIds);
                });
            } catch (Exception exception) {
                // A failure is logged with its stack trace and nothing else.
                LOG.error("Failed to generate associated data of the panel worker card.", exception);
            }
        }, "pmpd");
    }

    /**
     * Appends a panel sub-entry with that panel's own hours and sets the entry total to the
     * running sum passed in by the caller. E.g. panels of 2.5 then 1.5 hours leave sub-entries 2.5
     * and 1.5 and a total of 4.0.
     */
    private void addPanelInfo4PanelWorkCardList(PanelWorkCardBo panelWorkCardBo, Long panelId, BigDecimal workHours, BigDecimal summary) {
        final DynamicObject panelWorkCardListEntry = panelWorkCardBo.getPanelWorkCardListEntry();
        final DynamicObjectCollection panelWorkCardListSubEntryCollection = panelWorkCardListEntry.getDynamicObjectCollection("subentryentity");
        final DynamicObject panelWorkCardListSubEntry = panelWorkCardListSubEntryCollection.addNew();
        panelWorkCardListSubEntry.set("seq", panelWorkCardListSubEntryCollection.size());
        panelWorkCardListSubEntry.set("paneldef", panelId);
        panelWorkCardListSubEntry.set("panelhours", workHours);
        panelWorkCardListEntry.set("totalhours", summary);
    }

    /**
     * Creates the single entry of a new result list for one job card and zone, with a first
     * sub-entry for the panel whose hours also start the total. The seq values come from
     * collection sizes after addNew, so both are 1 on a fresh list.
     */
    private DynamicObject initPanelWorkCardListEntry(Object jobCardId, Long zoneId, Long panelId, BigDecimal workHours, DynamicObject panelWorkCardList) {
        final DynamicObjectCollection panelWorkCardListEntryCollection = panelWorkCardList.getDynamicObjectCollection("entryentity");
        final DynamicObject panelWorkCardListEntry = panelWorkCardListEntryCollection.addNew();
        final DynamicObjectCollection panelWorkCardListSubEntryCollection = panelWorkCardListEntry.getDynamicObjectCollection("subentryentity");
        final DynamicObject panelWorkCardListSubEntry = panelWorkCardListSubEntryCollection.addNew();
        panelWorkCardListSubEntry.set("seq", panelWorkCardListSubEntryCollection.size());
        panelWorkCardListSubEntry.set("paneldef", panelId);
        panelWorkCardListSubEntry.set("panelhours", workHours);
        panelWorkCardListEntry.set("seq", panelWorkCardListEntryCollection.size());
        panelWorkCardListEntry.set("jobcard_id", jobCardId);
        panelWorkCardListEntry.set("zone_id", zoneId);
        panelWorkCardListEntry.set("totalhours", workHours);
        return panelWorkCardListEntry;
    }

    private DynamicObject newPanelWorkCardList(Long projectId) {
        final DynamicObject panelWorkCardList = new DynamicObject(MetadataServiceHelper.getDataEntityType("pmpd_panelworkcard_list"));
        // Ties the list to this bill; genPanelWorkCardList's delete filters on this field.
        panelWorkCardList.set("executeworkpackmanage_id", manageId);
        panelWorkCardList.set("project", projectId);
        return panelWorkCardList;
    }

    private Map<Object, DynamicObject> queryWorkCardByZone(Set<Long> zoneIdSet) {
        // 按区域查询工序类型、状态符合且已启用的工艺路线卡
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("zone", "in", zoneIdSet);
        filters[1] = new QFilter("processtype", "=", "C");
        filters[2] = new QFilter("status", "=", "C");
        filters[3] = new QFilter("enable", "=", '1');
        // Only zone and cardhourtype are loaded, plus the key; the result maps each route card's
        // primary key to its object.
        return BusinessDataServiceHelper.loadFromCache("mpdm_mrocardroute", "zone, cardhourtype", filters);
    }

    /**
     * Removes entries whose job id is zero from the bill. The others keep their order, get seq
     * 1..n and each add a key of project id and job card id joined by '_'. Example: entries with
     * job ids 0, 7 and 9 leave two entries numbered 1 and 2.
     */
    private Set<String> processExistedPanelJobCard(DynamicObjectCollection collection) {
        final StringBuilder sb = new StringBuilder();

        Set<String> uniqueKeySet = new HashSet<>(16);
        final DataEntityPropertyCollection properties = collection.getDynamicObjectType().getProperties();
        final IDataEntityProperty jobIdProp = properties.get("panel_jobid");
        final IDataEntityProperty seqProp = properties.get("seq");
        final IDataEntityProperty projectIdProp = properties.get("panel_project_id");
        final IDataEntityProperty jobCardIdProp = properties.get("panel_jobcard_id");
        Iterator<DynamicObject> iterator = collection.iterator();
        int seq = 1;
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            final Long jobId = ObjectConverterWrapper.getLong(jobIdProp.getValueFast(entry));

            if (jobId == 0) {
                // Removing through the iterator lets the loop delete entries while walking the
                // collection.
                iterator.remove();
                continue;
            }

            seqProp.setValueFast(entry, seq++);
            sb.append(ObjectConverterWrapper.getString((projectIdProp.getValueFast(entry)))).append('_').append(
                    ObjectConverterWrapper.getString(jobCardIdProp.getValueFast(entry)));
            uniqueKeySet.add(sb.toString());
            sb.setLength(0);
        }
        return uniqueKeySet;
    }

    /**
     * Loads the given panels' function location and hours rows. For each panel it sums workhours
     * by the paneltimetype of each row's process group, and records the panel under its function
     * location in zoneId2PanelIdSet. Example: rows (T1, 2), (T1, 1.5), (T2, 3) give {T1: 3.5, T2:
     * 3}. It returns empty, leaving the zone map untouched, when no panel loads.
     */
    private Map<Long, Map<String, BigDecimal>> buildPanelInfoMap(Map<Long, Set<Long>> panelId2ProjectIdSet, Map<Long, Set<Long>> zoneId2PanelIdSet) {
        final DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType("mpdm_paneldef",
                Sets.newHashSet("functionlocation", "paneltimes.progroup", "paneltimes.workhours"));
        final Map<Object, DynamicObject> panelCache = BusinessDataServiceHelper.loadFromCache(
                panelId2ProjectIdSet.keySet().toArray(), dt);
        if (panelCache.isEmpty()) {
            return Collections.emptyMap();
        }

        final ISimpleProperty idProp = dt.getPrimaryKey();
        final DataEntityPropertyCollection properties = dt.getProperties();
        final IDataEntityProperty zoneIdProp = properties.get("functionlocation_id");
        final EntryProp entryProp = (EntryProp) properties.get("paneltimes");
        final DataEntityPropertyCollection entryProperties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        final BasedataProp processGroupProp = (BasedataProp) entryProperties.get("progroup");
        // The hour type is read from the process group, so rows under different process groups
        // that share a type add up together.
        final DynamicProperty panelWorkHourTypeProp = processGroupProp.getDynamicComplexPropertyType().getProperty("paneltimetype");
        final IDataEntityProperty workHoursProp = entryProperties.get("workhours");
        final Map<Long, Map<String, BigDecimal>> panelInfoMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : panelCache.entrySet()) {
            final DynamicObject panelEntity = entry.getValue();
            final Long panelId = ObjectConverterWrapper.getLong(idProp.getValueFast(panelEntity));
            // 某一类作业时长的累加
            Map<String, BigDecimal> type2SummarHours = panelInfoMap.computeIfAbsent(panelId, k -> new HashMap<>(16));
            final DynamicObjectCollection collection = (DynamicObjectCollection) entryProp.getValueFast(panelEntity);
            for (DynamicObject panelEntry : collection) {
                final DynamicObject processGroup = (DynamicObject) processGroupProp.getValueFast(panelEntry);
                // Rows without a process group add no hours.
                if (processGroup != null) {
                    final String panelWorkHourType = ObjectConverterWrapper.getString(panelWorkHourTypeProp.getValueFast(processGroup));
                    BigDecimal workHours = type2SummarHours.getOrDefault(panelWorkHourType, BigDecimal.ZERO);
                    // 作业小时
                    type2SummarHours.put(panelWorkHourType, workHours.add(ObjectConverterWrapper.getBigDecimal(workHoursProp.getValueFast(panelEntry))));
                }
            }

            // Every loaded panel is registered under its zone, even one without hours rows. Such a
            // panel has an empty type map and so matches no route card.
            final Set<Long> panelIdSet = zoneId2PanelIdSet.computeIfAbsent(ObjectConverterWrapper.getLong(zoneIdProp.getValueFast(panelEntity)), k -> new HashSet<>(16));
            panelIdSet.add(panelId);
        }

        return panelInfoMap;
    }

    /**
     * 由工序卡的面板分录及已导入的面板对比表构造面板id到项目id的映射
     *
     * @param jobCardId2ProjectIdSet 工序卡id -> 项目id
     */
    private Map<Long, Set<Long>> buildPanel2ProjectMap(Map<Long, Set<Long>> jobCardId2ProjectIdSet) {
        // Panels on each job card's panel entries get all projects of that job card, added onto
        // the imported panel-to-project map, so both sources merge. Example: job card J for
        // projects X and Y lists panel P, which an import links to Z, giving P -> {Z, X, Y}. If
        // none of the job cards loads, the imported links are dropped too and the result is empty.
        final DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType("mpdm_mrocardroute",
                Sets.newHashSet("entryentity1.panelnumber"));
        final Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(jobCardId2ProjectIdSet.keySet().toArray(), dt);
        if (cache.isEmpty()) {
            return Collections.emptyMap();
        }

        final ISimpleProperty idProp = dt.getPrimaryKey();
        final EntryProp entryProp = (EntryProp) dt.getProperty("entryentity1");
        final DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        final IDataEntityProperty panelIdProp = properties.get("panelnumber_id");

        Map<Long, Set<Long>> panelId2ProjectIdMap = queryImportedPanelComparsionTableRecord();
        for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
            final DynamicObject jobCard = entry.getValue();
            final Long jobCardId = ObjectConverterWrapper.getLong(idProp.getValueFast(jobCard));
            final DynamicObjectCollection collection = (DynamicObjectCollection) entryProp.getValueFast(jobCard);
            for (DynamicObject panelEntry : collection) {
                final Long panelId = ObjectConverterWrapper.getLong(panelIdProp.getValueFast(panelEntry));
                if (panelId == 0) {
                    continue;
                }

                final Set<Long> projectIdSet = panelId2ProjectIdMap.computeIfAbsent(panelId, k -> new HashSet<>(16));
                projectIdSet.addAll(jobCardId2ProjectIdSet.get(jobCardId));
            }
        }
        return panelId2ProjectIdMap;
    }

    /**
     * 构造工作卡id到项目id的映射
     *
     * @return 映射
     */
    private Map<Long, Set<Long>> buildWorkCard2ProjectMap(List<Object> executeWorkPackageIds) {
        // Reads each package's project with its job card entries, one row per entry, and skips
        // rows missing either id. A job card used in packages of two projects maps to both.
        final String selectFields = "project, entryentity.jobcard";
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", executeWorkPackageIds)};
        final Map<Long, Set<Long>> result = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "pmpd_exec_workpack",
                selectFields,
                filters, null)) {
            for (Row row : dataSet) {
                final Long projectId = ObjectConverterWrapper.getLong(row.get(0));
                if (projectId == 0) {
                    continue;
                }

                final Long jobCardId = ObjectConverterWrapper.getLong(row.get(1));
                if (jobCardId == 0) {
                    continue;
                }

                Set<Long> projectIds = result.computeIfAbsent(jobCardId, k -> new HashSet<>(16));
                projectIds.add(projectId);
            }
        }

        return result;
    }

    private List<Object> listExecuteWorkPackageId() {
        // Selects the packages whose manageid equals this bill's id; an empty result stops the
        // operation in the caller.
        QFilter[] filters = new QFilter[]{new QFilter("manageid", "=", manageId)};
        return QueryServiceHelper.queryPrimaryKeys("pmpd_exec_workpack", filters, null, -1);
    }

    /**
     * Holds the three objects built for one project/job-card key. Later panels of the same key
     * update the bill entry's hours and the result list entry's total and sub-entries through it,
     * and ids are set on the entry and list entry together.
     */
    private static class PanelWorkCardBo {
        /** 面板派工卡 */
        private DynamicObject panelWorkCardEntry;
        /** 生成面板派工卡结果 */
        private DynamicObject panelWorkCardList;
        /** 生成面板派工卡结果的分录 */
        private DynamicObject panelWorkCardListEntry;

        public DynamicObject getPanelWorkCardEntry() {
            return panelWorkCardEntry;
        }

        public void setPanelWorkCardEntry(DynamicObject panelWorkCardEntry) {
            this.panelWorkCardEntry = panelWorkCardEntry;
        }

        public DynamicObject getPanelWorkCardList() {
            return panelWorkCardList;
        }

        public void setPanelWorkCardList(DynamicObject panelWorkCardList) {
            this.panelWorkCardList = panelWorkCardList;
        }

        public DynamicObject getPanelWorkCardListEntry() {
            return panelWorkCardListEntry;
        }

        public void setPanelWorkCardListEntry(DynamicObject panelWorkCardListEntry) {
            this.panelWorkCardListEntry = panelWorkCardListEntry;
        }
    }
}
