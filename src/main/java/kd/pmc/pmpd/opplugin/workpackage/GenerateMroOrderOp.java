/*
 * Turns executable work package bills into maintenance work orders as part of an operation. Before
 * the transaction, the bills are put in an optional requested order. Their entries are given job
 * numbers from a numbering service, and those numbers are saved at once. Each eligible entry that
 * has no order id is then sent on its own to an order-creation service on a shared thread pool,
 * and a latch holds the calling thread until every call has returned. The order ids or error
 * messages written back on the entries decide which bills are completed, which multi-page cards
 * get pagination records, and which entry-to-order pairs go to the version update. All of that is
 * saved in one transaction. The property handles that every step uses are resolved by initProp,
 * which must run before initJobNo and everything after it.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackVersionUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.opplugin.workpackage.validator.GenerateMroOrderValidator;

public class GenerateMroOrderOp extends AbstractOperationServicePlugIn {

    /**
     * Static, so every instance of the plug-in shares this pool. It is a cached pool with no idle
     * core threads and at most 80 threads, and each order-creation call is submitted to it as a
     * separate task.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("WorkPackageGenerateWorkOrder_Pool",
        0, 80, "pmpd");
    private static final Log log = LogFactory.getLog(GenerateMroOrderOp.class);

    /**
     * These property handles are resolved by initProp from the first bill's type and then read and
     * written with getValueFast and setValueFast. They stay null until
     * beforeExecuteOperationTransaction has called initProp, so no helper below may run before
     * that.
     */
    private IDataEntityProperty projectProp;

    private IDataEntityProperty projectIdProp;

    private IDataEntityProperty billStatusProp;

    private IDataEntityProperty dataStatusProp;

    private IDataEntityProperty entryIdProp;

    private IDataEntityProperty jobIdProp;

    private IDataEntityProperty jobNoProp;

    private IDataEntityProperty jobCardProp;
    private IDataEntityProperty jobCardIdProp;

    private IDataEntityProperty isMultiPageProp;

    private IDataEntityProperty workOrderRangeProp;

    private IDataEntityProperty workOrderSizeProp;

    private IDataEntityProperty paginationProp;

    private IDataEntityProperty isFirstExecuteProp;

    private IDataEntityProperty outSourceProp;

    private IDataEntityProperty riskJobCardProp;

    private IDataEntityProperty priorityProp;

    private IDataEntityProperty majorWorkProp;

    private IDataEntityProperty sequenceNumberProp;

    private IDataEntityProperty customerJobCardStatusProp;

    private IDataEntityProperty errMsgProp;

    /**
     * Asks for the header and entry fields that the later steps read or write to be loaded with
     * the bills, including the job number, order id and error message that the result pass checks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("manageid");
        fieldKeys.add("billstatus");
        fieldKeys.add("datastatus");
        fieldKeys.add("project_id");
        fieldKeys.add("project");
        fieldKeys.add("workorder_range");
        fieldKeys.add("workorder_size");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.jobid");
        fieldKeys.add("entryentity.jobno");
        fieldKeys.add("entryentity.jobcard");
        fieldKeys.add("entryentity.ismultipage");
        fieldKeys.add("entryentity.pagination");
        fieldKeys.add("entryentity.sequencenumber");
        fieldKeys.add("entryentity.outsource");
        fieldKeys.add("entryentity.riskjobcard");
        fieldKeys.add("entryentity.priority");
        fieldKeys.add("entryentity.majorwork");
        fieldKeys.add("entryentity.isfirstexecute");
        fieldKeys.add("entryentity.customer_jobcardstatus");
        fieldKeys.add("entryentity.errmsg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the validator for this operation. beforeExecuteOperationTransaction cancels
        // right away when operationResult already reports failure.
        e.addValidator(new GenerateMroOrderValidator());
    }

    /**
     * Drives the whole run. It returns early with nothing saved when the result has already failed
     * or no execute org is found. It also returns once initJobNo has run (and has already saved
     * its numbers) when no entry needs an order.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (!operationResult.isSuccess()) {
            e.setCancel(true);
            return;
        }
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // The manage id, and through it the execute org, is read from the first valid bill only
        // and is then used for every bill in the run; get(0) needs at least one valid bill.
        ExtendedDataEntity firstDataEntity = validExtDataEntities.get(0);
        Object manageId = firstDataEntity.getValue("manageid");
        long executeOrgId = getExecuteOrgId(manageId);
        // Zero means the query found no row for the manage id. The empty-result message is
        // attached to the first bill and nothing is saved.
        if (executeOrgId == 0) {
            e.setCancel(true);
            OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(firstDataEntity,
                LocaleStringHelper.buildEmptyQueryResultMsg("pmpd_exec_workpack_manage", "executeorg"));
            operationResult.addErrorInfo(operateErrorInfo);
            return;
        }
        initProp(firstDataEntity);
        // Keyed by bill id so that sort can look bills up. When the same id appears twice, the
        // merge function keeps the first entity.
        Map<Object, ExtendedDataEntity> extendedDataEntityMap = validExtDataEntities.stream()
            .collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, Function.identity(), (k1, k2) -> k1));
        validExtDataEntities = sort(extendedDataEntityMap, validExtDataEntities);

        // Job numbers are assigned and saved before any order is requested, so the numbers sent to
        // the service are already stored on the bills.
        initJobNo(validExtDataEntities, manageId);

        // Counts exactly the entries that the loop below submits, because its skip test is the
        // negation of the send test used there. The latch depends on the two agreeing: a higher
        // count would leave await waiting forever and a lower one would release it early.
        int orderSize = getToWorkOrderSize(validExtDataEntities);
        if (orderSize == 0) {
            return;
        }

        final CountDownLatch countDownLatch = new CountDownLatch(orderSize);
        // Maps entry id to a pair of order id and completed text. It is filled only after all
        // tasks have finished and is handed to WorkPackVersionUtils.update4CreateWorkOrder inside
        // the transaction.
        Map<Long, Tuple<Long, LocaleString>> workPackEntryMap = new HashMap<>(16);
        List<DynamicObject> workPackagePaginationList = new ArrayList<>(10);
        // Holds the job numbers submitted in this run. It is written only on this thread before
        // await and read afterwards to tell sent entries from ones that were left alone.
        Set<String> sentJobNos = new HashSet<>(orderSize);
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : collection) {
                // Each entry gets its own one-element arrays, so every service call carries one
                // package holding exactly one entry.
                JSONArray executeWorkPackageDTOArray = new JSONArray(1);
                JSONArray executeWorkPackageEntryDTOArray = new JSONArray(1);
                String customerJobCardStatus = ObjectConverterWrapper.getString(customerJobCardStatusProp.getValueFast(dynamicObject));
                // An entry is sent only when checkCustomerWorkCardStatus is false for its status
                // and it has no order id yet. Any other entry just has its old message cleared in
                // the else branch.
                if (!WorkPackageUtils.checkCustomerWorkCardStatus(customerJobCardStatus) && !isNotErrorWorkOrder(dynamicObject)) {
                    JSONObject executeWorkPackageEntryDTO = new JSONObject(7);
                    executeWorkPackageEntryDTO.put("workcardid", ObjectConverterWrapper.getLong(jobCardIdProp.getValueFast(dynamicObject)));
                    // Multi-page cards send an empty page sequence, while single-page cards send
                    // their own pagination value.
                    String pagination = ObjectConverterWrapper.getBoolean(isMultiPageProp.getValueFast(dynamicObject)) ? "" : ObjectConverterWrapper.getString(paginationProp.getValueFast(dynamicObject));
                    executeWorkPackageEntryDTO.put("pageseq", pagination);
                    executeWorkPackageEntryDTO.put("isfirstexe", ObjectConverterWrapper.getBoolean(isFirstExecuteProp.getValueFast(dynamicObject)));
                    executeWorkPackageEntryDTO.put("isom", ObjectConverterWrapper.getBoolean(outSourceProp.getValueFast(dynamicObject)));
                    executeWorkPackageEntryDTO.put("riskcard", ObjectConverterWrapper.getBoolean(riskJobCardProp.getValueFast(dynamicObject)));
                    executeWorkPackageEntryDTO.put("ismajorwork", ObjectConverterWrapper.getBoolean(majorWorkProp.getValueFast(dynamicObject)));
                    executeWorkPackageEntryDTO.put("ispriority", ObjectConverterWrapper.getBoolean(priorityProp.getValueFast(dynamicObject)));
                    String orderNo =ObjectConverterWrapper.getString(jobNoProp.getValueFast(dynamicObject));
                    executeWorkPackageEntryDTO.put("billno", orderNo);
                    sentJobNos.add(orderNo);
                    Long jobId = ObjectConverterWrapper.getLong(jobIdProp.getValueFast(dynamicObject));
                    if (jobId!=null && jobId != 0) {
                        executeWorkPackageEntryDTO.put("id", jobId);
                    }
                    executeWorkPackageEntryDTOArray.add(executeWorkPackageEntryDTO);

                    JSONObject executeWorkPackageDTO = new JSONObject(5);
                    // The package id, org and project come from the bill header, so every entry of
                    // one bill is sent with the same header values.
                    executeWorkPackageDTO.put("packageid", extendedDataEntity.getBillPkId());
                    executeWorkPackageDTO.put("workpacktype", "execworkpack");
                    executeWorkPackageDTO.put("orgid", executeOrgId);
                    executeWorkPackageDTO.put("projectid",ObjectConverterWrapper.getLong(projectIdProp.getValueFast(dataEntity)));
                    executeWorkPackageDTO.put("entryentity", executeWorkPackageEntryDTOArray);
                    executeWorkPackageDTOArray.add(executeWorkPackageDTO);
                    // Each task writes only to its own entry row, either an order id or a message.
                    // It counts the latch down in finally, so a call that throws cannot keep await
                    // blocked.
                    THREAD_POOL.execute(() -> {
                        try {
                            log.info("create mroOrder orderno -------"+orderNo);
                            dealResult(executeWorkPackageDTOArray, dynamicObject);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                } else {
                    // Skipped entries lose any message left from an earlier run, so the result
                    // pass below does not count them as errors.
                    errMsgProp.setValue(dynamicObject, "");
                }
            }
        }
        // If the wait is interrupted, the exception message is logged and the result pass
        // continues with whatever the tasks have written so far.
        try {
            countDownLatch.await();
        } catch (final InterruptedException ex) {
            log.error(ex.getMessage());
        }

        // The result pass runs on this thread after the wait. It decides each bill's status and
        // collects pagination records and entry-to-order pairs.
        boolean isError = false;
        for (final ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            final DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            final Object workPackageId = extendedDataEntity.getBillPkId();
            final Long projectId = ObjectConverterWrapper.getLong(projectIdProp.getValueFast(dataEntity));
            boolean hasError = false;
            for (final DynamicObject workPackEntry : collection) {
                final String jobNo = ObjectConverterWrapper.getString(jobNoProp.getValueFast(workPackEntry));
                final Long jobId = ObjectConverterWrapper.getLong(jobIdProp.getValueFast(workPackEntry));
                String errMsg = ObjectConverterWrapper.getString(errMsgProp.getValueFast(workPackEntry));
                // Errors are checked before the filter below, so any entry still holding a message,
                // or sent in this run and back without an order id (an empty reply, or a call that
                // failed), keeps its bill out of the completed status.
                if (StringUtils.isNotEmpty(errMsg) || sentJobNos.contains(jobNo) && (jobId == null || jobId.longValue() == 0L)) {
                    hasError = true;
                    isError = true;
                }
                // Only numbers sent in this run that came back with an order id are recorded.
                if (!sentJobNos.contains(jobNo) || jobId == null || jobId.longValue() == 0L) {
                    continue;
                }
                // A multi-page entry also gets a pagination record. If its card is missing or has
                // no pages, the entry is skipped entirely, including the map below, while
                // single-page entries go straight to the map.
                if (ObjectConverterWrapper.getBoolean(isMultiPageProp.getValueFast(workPackEntry))) {
                    final DynamicObject jobCard = (DynamicObject)jobCardProp.getValueFast(workPackEntry);
                    if (jobCard == null) {
                        continue;
                    }
                    final DynamicObject workPackagePagination = this.createWorkPackagePagination(workPackageId,
                        entryIdProp.getValueFast(workPackEntry), jobId, jobNo, projectId, jobCard);
                    if (workPackagePagination == null) {
                        continue;
                    }
                    workPackagePaginationList.add(workPackagePagination);
                }
                // Each recorded entry pairs its new order id with the completed text loaded
                // through ResManager.
                workPackEntryMap.put(ObjectConverterWrapper.getLong(entryIdProp.getValueFast(workPackEntry)),
                    new Tuple<Long, LocaleString>(jobId, new LocaleString(
                        ResManager.loadKDString("已完成", "GenerateMroOrderOp_6", "mmc-pmpd-opplugin", new Object[0]))));
            }
            // A bill moves to status D and printed only when none of its entries carries an error
            // message or was sent and came back without an order id.
            if (!hasError) {
                this.billStatusProp.setValueFast(dataEntity, "D");
                this.dataStatusProp.setValueFast(dataEntity, "printed");
            }
        }
        // Any error cancels the operation and sets a summary message. The bills, pagination
        // records and version data are still saved below, so the numbers, order ids and error
        // messages are kept.
        if (isError) {
            e.setCancel(true);
            operationResult
                .setMessage(ResManager
                    .loadKDString("生成工单任务完成，存在异常，请核查。", "GenerateMroOrderOp_0", "mmc-pmpd-opplugin", new Object[0]));
        }

        DynamicObject[] workPackageList = validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity)
            .toArray(DynamicObject[]::new);

        // The bills, the new pagination records and the version update are written in a single
        // transaction under one name.
        TXServiceHelper.executeWithTX("workpackage-generatemroorder", () -> {
            SaveServiceHelper.save(workPackageList);
            if (!workPackagePaginationList.isEmpty()) {
                SaveServiceHelper.save(workPackagePaginationList.toArray(new DynamicObject[0]));
            }
            WorkPackVersionUtils.update4CreateWorkOrder(workPackEntryMap);
        });
    }

    /**
     * Reorders the bills by the JSON id list held in the sortedids option, and keeps the input
     * order when the option is absent or empty. Otherwise the result has one element per listed
     * id, looked up in the map in listed order, so its length follows the list rather than the
     * input.
     */
    private List<ExtendedDataEntity> sort(Map<Object, ExtendedDataEntity> extendedDataEntityMap,
                                          List<ExtendedDataEntity> validExtDataEntities) {
        String sortedIdsStr = operateOption.getVariableValue("sortedids", "");
        if (StringUtils.isEmpty(sortedIdsStr)) {
            return validExtDataEntities;
        }
        List<Long> sortedIds = SerializationUtils.fromJsonString(sortedIdsStr, List.class);
        return sortedIds.stream().map(extendedDataEntityMap::get).collect(Collectors.toList());
    }

    /**
     * Works in two passes over the bills. The first counts, per project, the eligible entries of
     * bills that carry no job number yet, and fetches that many numbers per project through
     * geneJobNo. The second pass gives each such bill the next slice of its project's numbers in
     * entry order and a running sequence number on each eligible entry. It also writes the bill's
     * range and count, then saves only the bills it changed.
     */
    @SuppressWarnings("unchecked")
    private void initJobNo(List<ExtendedDataEntity> validExtDataEntities, Object manageId) {
        //项目未初始化工单单号集合
        List<DynamicObject> workPackageList = new ArrayList<>(validExtDataEntities.size());
        int serialNumberLength = getSerialNumberLength();
        //获取工单流水号
        int maxSequenceNumber = WorkPackageUtils.getMaxSequenceNumber(ObjectConverterWrapper.getLong(manageId));

        //需要生成工单数量
        Map<Long, Integer> mroOderSize = new HashMap<>(validExtDataEntities.size());
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long projectId = ObjectConverterWrapper.getLong(projectIdProp.getValueFast(dataEntity));
            // The count starts from the project's running total, so bills of the same project add
            // up. A project seen only through already numbered bills stays at 0 and is still
            // passed to geneJobNo with a count of 0.
            Integer orderSize = mroOderSize.computeIfAbsent(projectId, v -> 0);
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            if (collection.isEmpty()) {
                continue;
            }
            boolean hasJobNo = false;
            for (DynamicObject dynamicObject : collection) {
                String customerJobCardStatus = ObjectConverterWrapper.getString(customerJobCardStatusProp.getValueFast(dynamicObject));
                if (WorkPackageUtils.checkCustomerWorkCardStatus(customerJobCardStatus)) {
                    continue;
                }
                Object firstInitJobNo = jobNoProp.getValueFast(dynamicObject);
                if (StringUtils.isNotBlank(firstInitJobNo)) {
                    hasJobNo = true;
                    break;
                }
                orderSize++;
            }
            // A bill where any entry that is neither revised nor cancelled already has a job number
            // gets no new numbers, and counts made before that number was found are dropped.
            if (!hasJobNo) {
                mroOderSize.put(projectId, orderSize);
            }
        }

        // Example: two unnumbered bills of project P with 3 and 2 eligible entries give P a count
        // of 5. geneJobNo(P, 5) then returns five numbers; the first bill takes the first three
        // and the second bill the remaining two.
        Map<Long, List<String>> projectNos = new HashMap<>(mroOderSize.size());
        for (Map.Entry<Long, Integer> entry : mroOderSize.entrySet()) {
            List<String> jobNos = geneJobNo(entry.getKey(), entry.getValue());
            projectNos.put(entry.getKey(), jobNos);
        }

        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            StringBuilder rangeBuilder = new StringBuilder();
            DynamicObject dataEntity = validExtDataEntity.getDataEntity();
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            if (collection.isEmpty()) {
                continue;
            }
            // The bill is counted again on its own, because the first pass kept only the
            // per-project totals.
            int orderSize = 0;
            boolean hasJobNo = false;
            for (DynamicObject dynamicObject : collection) {
                String customerJobCardStatus = ObjectConverterWrapper.getString(customerJobCardStatusProp.getValueFast(dynamicObject));
                if (WorkPackageUtils.checkCustomerWorkCardStatus(customerJobCardStatus)) {
                    continue;
                }
                Object firstInitJobNo = jobNoProp.getValueFast(dynamicObject);
                if (StringUtils.isNotBlank(firstInitJobNo)) {
                    hasJobNo = true;
                    break;
                }
                orderSize++;
            }
            if (!hasJobNo) {
                Long projectId = ObjectConverterWrapper.getLong(projectIdProp.getValueFast(dataEntity));
                List<String> proJobNos = projectNos.get(projectId);
                // The first orderSize numbers still left for the project belong to this bill.
                // Removing them at the end of this branch makes the next bill of the same project
                // start after them.
                List<String> jobNos = proJobNos.subList(0, orderSize);
                int jobNoIndex = 0;
                for (int i = 0; i < collection.size(); i++) {
                    DynamicObject entry = collection.get(i);
                    if (WorkPackageUtils.checkCustomerWorkCardStatus(ObjectConverterWrapper.getString(customerJobCardStatusProp.getValueFast(entry)))) {
                        continue;
                    }
                    jobNoProp.setValueFast(entry, jobNos.get(jobNoIndex++));
                    // Sequence numbers continue from the stored maximum for the manage record and
                    // run on across all bills in this run, whatever their project.
                    sequenceNumberProp.setValueFast(entry, (++maxSequenceNumber));
                }
                // The range is built from the first and last number of the slice. A bill whose
                // entries are all skipped gets an empty slice, so its range stays empty and its
                // size is 0, but it is still saved.
                buildWorkOrderRange(jobNos, dataEntity, serialNumberLength, rangeBuilder);
                workOrderRangeProp.setValueFast(dataEntity, rangeBuilder.toString());
                workOrderSizeProp.setValueFast(dataEntity, orderSize);
                workPackageList.add(dataEntity);
                proJobNos.removeAll(jobNos);
            }
        }
        // Saved straight away and outside the later transaction, so the assigned numbers stay
        // stored even when order creation reports errors.
        SaveServiceHelper.save(workPackageList.toArray(new DynamicObject[0]));
    }

    /**
     * Asks the remote code-rule service to generate num numbers for the project immediately,
     * passing an empty string as the second argument. The reply is cast to a list of strings.
     */
    public List<String> geneJobNo(Long proId, Integer num) {
        return (List<String>)DispatchServiceHelper.invokeBizService("mmc", "pom", "IMroOrderCodeRuleService",
                "genCodeRuleNumbersByImmediately", new Object[] {proId,"", num});
    }

    /**
     * Resolves every handle from the first bill's type, so all bills in the run are read through
     * that one type. Entry fields are looked up by their plain keys, except the entry id, which
     * uses its entryentity path.
     */
    private void initProp(ExtendedDataEntity firstDataEntity) {
        EntityType subEntityType = (EntityType)firstDataEntity.getDataEntity().getDynamicObjectType();
        this.billStatusProp = subEntityType.findProperty("billstatus");
        this.dataStatusProp = subEntityType.findProperty("datastatus");
        this.projectIdProp = subEntityType.findProperty("project_id");
        this.projectProp = subEntityType.findProperty("project");
        this.workOrderRangeProp = subEntityType.findProperty("workorder_range");
        this.workOrderSizeProp = subEntityType.findProperty("workorder_size");
        this.entryIdProp = subEntityType.findProperty("entryentity.id");
        this.jobIdProp = subEntityType.findProperty("jobid");
        this.jobNoProp = subEntityType.findProperty("jobno");
        this.jobCardProp = subEntityType.findProperty("jobcard");
        this.jobCardIdProp = subEntityType.findProperty("jobcard_id");
        this.isMultiPageProp = subEntityType.findProperty("ismultipage");
        this.paginationProp = subEntityType.findProperty("pagination");
        this.isFirstExecuteProp = subEntityType.findProperty("isfirstexecute");
        this.outSourceProp = subEntityType.findProperty("outsource");
        this.riskJobCardProp = subEntityType.findProperty("riskjobcard");
        this.majorWorkProp = subEntityType.findProperty("majorwork");
        this.priorityProp = subEntityType.findProperty("priority");
        this.sequenceNumberProp = subEntityType.findProperty("sequencenumber");
        this.customerJobCardStatusProp = subEntityType.findProperty("customer_jobcardstatus");
        this.errMsgProp = subEntityType.findProperty("errmsg");
    }

    /**
     * Builds one unsaved pagination record that links the bill, entry, order and job card, with
     * one row per page of the card. It returns null when the card has no pages. Row seq is 1-based
     * because size is read after addNew, so the first row gets 1.
     */
    private DynamicObject createWorkPackagePagination(Object workPackageId, Object workPackageEntryId, Object jobId,
        String jobNo, Object projectId, DynamicObject jobCard) {
        DynamicObjectCollection pageCollection = jobCard.getDynamicObjectCollection("pageentity");
        if (pageCollection.isEmpty()) {
            return null;
        }
        final DynamicObject workPackagePagination =
            new DynamicObject(MetadataServiceHelper.getDataEntityType("pmpd_pagination_selector"));
        workPackagePagination.set("workpackageid", workPackageId);
        workPackagePagination.set("workpackentryid", workPackageEntryId);
        workPackagePagination.set("jobid", jobId);
        workPackagePagination.set("jobno", jobNo);
        workPackagePagination.set("project_id", projectId);
        workPackagePagination.set("jobcard_id", jobCard.getPkValue());
        final DynamicObjectCollection workPackagePaginationEntry =
            workPackagePagination.getDynamicObjectCollection("entryentity");
        for (final DynamicObject pageEntry : pageCollection) {
            final DynamicObject entry = workPackagePaginationEntry.addNew();
            entry.set("seq", workPackagePaginationEntry.size());
            entry.set("pagination", pageEntry.get("pageseq"));
            entry.set("hours", pageEntry.get("pagesumhours"));
            entry.set("remarks", pageEntry.get("pageremark"));
        }
        return workPackagePagination;
    }

    /**
     * Reads the execute org of the manage record with a one-row query. An empty result gives 0,
     * and the data set is closed on every path.
     */
    private long getExecuteOrgId(Object manageId) {
        final QFilter[] filters = {new QFilter("id", "=", manageId)};
        final DataSet dataSet = ORM.create().queryDataSet(this.getClass().getSimpleName(), "pmpd_exec_workpack_manage",
            "executeorg", filters, (String)null, 1);
        try {
            return dataSet.isEmpty() ? 0L : dataSet.next().getLong(0);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Appends start-end serial numbers, taken from the first and last job number, to rangeBuilder.
     * A single number gives equal ends, such as 0007-0007, and an empty list appends nothing. A
     * missing project counts as an empty prefix.
     */
    private void buildWorkOrderRange(final List<String> workOrderArray, final DynamicObject workPackage,
                                     final int serialNumberLength, final StringBuilder rangeBuilder) {
        DynamicObject project = (DynamicObject)this.projectProp.getValueFast(workPackage);
        String projectNumber = (project == null) ? "" : project.getString("number");
        int size = workOrderArray.size();
        if (size == 0) {
            return;
        }
        String workOrderNo = ObjectConverterWrapper.getString(workOrderArray.get(0));
        String startSerialNumber = splitWorkOrderNo(workOrderNo, projectNumber, serialNumberLength);
        String endSerialNumber =
            (size == 1) ? startSerialNumber
                : splitWorkOrderNo(ObjectConverterWrapper.getString(workOrderArray.get(size - 1)), projectNumber, serialNumberLength);
        rangeBuilder.append(startSerialNumber).append('-').append(endSerialNumber);
    }

    /**
     * Reads the serial number length from the cached code rule that matches the given transaction
     * type, status C and enabled flag. It falls back to 4 when no rule is found or its length is
     * 0.
     */
    private int getSerialNumberLength() {
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("mrotranstype", "=", 1387752287631338496L);
        filters[1] = new QFilter("status", "=", "C");
        filters[2] = new QFilter("enable", "=", '1');
        final DynamicObject codeRule =
            BusinessDataServiceHelper.loadSingleFromCache("pom_mrotranstype_coderule", "lshlength", filters);
        if (codeRule == null) {
            return 4;
        }
        int length = ObjectConverterWrapper.getInt(codeRule.get("lshlength"));
        if (length == 0) {
            length = 4;
        }
        return length;
    }

    /**
     * Strips the project-number prefix and the final character, then keeps the last
     * serialNumberLength characters. Example: P1000123X with project P1 and length 4 leaves 000123
     * after stripping, whose last four characters are 0123.
     */
    private String splitWorkOrderNo(String workOrderNo, String projectNumber, int serialNumberLength) {
        workOrderNo = StringUtils.substring(workOrderNo, projectNumber.length(), workOrderNo.length() - 1);
        return StringUtils.substring(workOrderNo, workOrderNo.length() - serialNumberLength);
    }

    /**
     * True when the entry already holds a nonzero order id, so it is not sent again. Both null and
     * 0 count as having no order.
     */
    private boolean isNotErrorWorkOrder(DynamicObject dynamicObject) {
        Long jobId = ObjectConverterWrapper.getLong(jobIdProp.getValueFast(dynamicObject));
        if (jobId ==null || jobId.longValue() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts, across all bills, the entries with a false checkCustomerWorkCardStatus and no order
     * id. A total of 0 ends the run before any task is started.
     */
    private int getToWorkOrderSize(List<ExtendedDataEntity> validExtDataEntities) {
        int orderSize = 0;
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : collection) {
                String customerJobCardStatus = ObjectConverterWrapper.getString(customerJobCardStatusProp.getValueFast(dynamicObject));
                if (WorkPackageUtils.checkCustomerWorkCardStatus(customerJobCardStatus) || isNotErrorWorkOrder(dynamicObject)) {
                    continue;
                }
                orderSize++;
            }
        }
        return orderSize;
    }

    /**
     * Runs on a pool thread. It calls the batch order service for one entry and writes the outcome
     * to that entry only. A returned message takes precedence over an order id and is cut to its
     * first 499 characters.
     */
    private void dealResult(JSONArray executeWorkPackageDTOArray, DynamicObject workPackEntry) {
        JSONArray result =
            (JSONArray)DispatchServiceHelper.invokeBizService("mmc", "pom", "BatchCreateMROOrder",
                "batchCreateMroOrderFromExecPack", new Object[] {executeWorkPackageDTOArray});
        // An empty reply leaves the entry untouched, with no id and no message; having been sent,
        // it keeps its bill from being completed.
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        JSONObject workPackage = result.getJSONObject(0);
        JSONArray entry = workPackage.getJSONArray("entryentity");
        String errmsg = workPackage.getString("msg");
        if (StringUtils.isNotEmpty(errmsg)) {
            if(errmsg.length()>499){
                errmsg=errmsg.substring(0,499);
            }
            errMsgProp.setValue(workPackEntry, errmsg);
            return;
        }
        // A reply with no entries leaves the row unchanged as well, which counts as an error after
        // the wait.
        if (CollectionUtils.isEmpty(entry)) {
            return;
        }
        JSONObject workOrder = entry.getJSONObject(0);
        // getLongValue yields 0 when orderid is absent, and the result pass treats that the same
        // as a failed call. On success the message is cleared.
        long jobId = workOrder.getLongValue("orderid");
        jobIdProp.setValueFast(workPackEntry, jobId);
        errMsgProp.setValue(workPackEntry, "");
    }
}
