/*
 * Matches the rows of one or more work packages against enabled job cards stored for the same
 * customer and maintenance model, writes the matched card onto each row, and records a difference
 * report for every group that cannot be matched cleanly. beforeExecuteOperationTransaction drives
 * the flow: it reads customer and equipment from the management record of the first valid package,
 * loads all candidate cards in one query, groups each package's rows by customer job card number,
 * supplementary code and version, and hands the groups to matchWorkCard. The matching methods
 * append (card id, row id) pairs to paramsList and build unsaved reports. processRepeat then finds
 * stored reports with the same key values, and one transaction deletes those, archives the rest,
 * saves the new reports and the packages, and applies paramsList. initProp and
 * isContractWorkPackage must be set before any matching, since every later step reads them.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackVersionUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.opplugin.workpackage.validator.WorkPackageMatchValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 工作包工卡匹配
 *
 */
public class WorkPackageMatchOp extends AbstractOperationServicePlugIn {

    /**
     * Property handles resolved by initProp from the type of the first data entity and then read
     * with getValueFast on every package and row, so all packages in the batch are expected to
     * share that type; they stay null until beforeExecuteOperationTransaction has run initProp.
     */
    private IDataEntityProperty idProp;
    private IDataEntityProperty customerJobCardNoProp;
    private IDataEntityProperty supplementaryCodeProp;
    private IDataEntityProperty customerJobCardStatusProp;
    private IDataEntityProperty customerJobCardVersionProp;

    /**
     * 是否客户合同工作包
     */
    private boolean isContractWorkPackage;

    /**
     * 工卡匹配参数：工卡ID、工作包明细ID
     */
    private final List<Object []> paramsList = new ArrayList<>(10);

    /**
     * 用来保存项目经理已选择过的工卡
     * key:工作包明细ID
     * value:工卡ID
     */
    private Map<Long, Long> selectedWorkCardMap;

    /**
     * The work package whose saved selections selectedWorkCardMap holds.
     */
    private long selectedWorkPackageId;

    /**
     * Lists the package and row fields the operation must load before the transaction step; the
     * common set covers card number, version, status, code and the card fields that matching
     * fills, and the rest depends on which package entity runs the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("manageid");
        fieldKeys.add("customer_jobcardno");
        fieldKeys.add("customer_jobcardversion");
        fieldKeys.add("customer_jobcardstatus");
        fieldKeys.add("jobcard_id");
        fieldKeys.add("jobcard");
        fieldKeys.add("jobcardtitle");
        fieldKeys.add("workcategory_id");
        fieldKeys.add("programno");
        fieldKeys.add("auxiliarycode");
        fieldKeys.add("pagination");
        fieldKeys.add("ismultipage");
        fieldKeys.add("jobno");
        fieldKeys.add("fieldsource");
        // The entity name is compared here directly because isContractWorkPackage is only assigned
        // later, in beforeExecuteOperationTransaction.
        if ("pmpd_contract_workpack".equals(this.billEntityType.getName())) {
            fieldKeys.add("programhours");
            fieldKeys.add("workcardhours");
        } else {
            fieldKeys.add("riskjobcard");
            fieldKeys.add("isfirstexecute");
            fieldKeys.add("datastatus");
            fieldKeys.add("outsource");
        }
    }

    /**
     * Registers the match validator, which runs before beforeExecuteOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WorkPackageMatchValidator());
    }

    /**
     * Does all matching in memory first and persists everything inside one executeWithTX block, so
     * report deletion, archiving, new reports, package saves and card-id updates are applied
     * together.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the first valid package's manageid is read, so every package in the batch is
        // matched against the cards of that one customer and equipment.
        ExtendedDataEntity firstDataEntity = e.getValidExtDataEntities().get(0);
        Tuple<Long, Long> executeWorkPackageManageInfo = getExecuteWorkPackageManageInfo(firstDataEntity);
        // A null result means no management record has that id; the whole operation is cancelled
        // with a single error attached to the first package, and nothing is matched or saved.
        if (executeWorkPackageManageInfo == null) {
            e.setCancel(true);
            OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(firstDataEntity,
                    String.format(ResManager.loadKDString("操作失败，获取“%s”数据为空。", "WorkPackageMatchOp_3", "mmc-pmpd-opplugin", new Object[0]),
                            LocaleStringHelper.getEntityDisplayName("pmpd_exec_workpack_manage")));
            this.operationResult.addErrorInfo(operateErrorInfo);
            return;
        }

        // Must be set before matching because clearMatchResult and fillJobCardInfo receive it as a
        // flag for every row they touch.
        this.isContractWorkPackage = "pmpd_contract_workpack".equals(this.billEntityType.getName());
        // 初始化字段
        initProp(firstDataEntity);

        int length = e.getDataEntities().length;

        // Card numbers from all packages are gathered so the database is queried once for the
        // whole batch rather than once per package.
        Set<String> customerJobCardNoSet = new HashSet<>(16);
        List<Long> workPackIds = Lists.newArrayListWithExpectedSize(length);

        // 收集工作包ID及需要匹配的客户工卡编号
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Every package id is kept, including packages with no matchable rows, so
            // archiveDifferenceReport later covers all of them.
            workPackIds.add(ObjectConverterWrapper.getLong(idProp.getValueFast(dataEntity)));
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                // The same cantMatch test is applied when grouping rows in
                // buildCustomerJobCardMap4JobCardList, so both passes see the same rows; skipped
                // rows are neither matched, cleared nor reported.
                if (cantMatch(entry)) {
                    continue;
                }
                customerJobCardNoSet.add(ObjectConverterWrapper.getString(customerJobCardNoProp.getValueFast(entry)));
            }
        }

        // 构造数据库中已有的客户工卡与工卡的映射关系
        Map<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/>>> customerJobCardMap4JobCardDatabase =
                buildCustomerJobCardMap4JobCardDatabase(customerJobCardNoSet, executeWorkPackageManageInfo);
        // Rebuilt for each package, so groups never mix rows from different packages; the database
        // map, by contrast, is shared across the batch.
        Map<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/>>> customerJobCardMap4JobCardList;
        List<DynamicObject> differenceReportList = Lists.newArrayListWithExpectedSize(length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // (客户工卡编号 -> 补充码 -> 客户工卡版本 -> 工作包明细列表)
            customerJobCardMap4JobCardList = buildCustomerJobCardMap4JobCardList(dataEntity);
            // A package whose rows were all skipped yields no reports and adds nothing to
            // paramsList, but its current reports are still archived because its id is in
            // workPackIds.
            if (customerJobCardMap4JobCardList.isEmpty()) {
                continue;
            }
            // 工作包明细匹配工卡
            Long workPackageId = ObjectConverterWrapper.getLong(idProp.getValueFast(dataEntity));
            // Besides returning the reports, this call fills or clears card data on the package
            // rows and appends to paramsList, so the later save of the packages persists those row
            // changes.
            List<DynamicObject> differenceReports = matchWorkCard(
                    workPackageId,
                    customerJobCardMap4JobCardList,
                    customerJobCardMap4JobCardDatabase);
            differenceReportList.addAll(differenceReports);
        }

        // 剔除已存在的
        List<Object> removeIds = processRepeat(differenceReportList);

        // 保存数据
        TXServiceHelper.executeWithTX(() -> {
            // 删除已存在的
            if (!removeIds.isEmpty()) {
                // Stored reports whose key fields equal a new report are deleted first; archiving
                // runs next and only then are the new reports saved, so the load inside
                // archiveDifferenceReport never sees the reports made in this run.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("pmpd_difference_report"), removeIds.toArray());
            }
            // 受影响的差异报告更新为历史记录
            archiveDifferenceReport(workPackIds);
            // 保存新增加的差异报告
            SaveServiceHelper.save(differenceReportList.toArray(new DynamicObject[0]));
            // 保存工作包
            SaveServiceHelper.save(e.getDataEntities());
            // 更新工作包明细对应的工卡版本号和工卡id
            WorkPackVersionUtils.update4WorkCard(paramsList);
        });
    }

    /**
     * Returns the WorkPackageUtils status check for the row's customer job card status; a true
     * result excludes the row from matching.
     */
    private boolean cantMatch(DynamicObject dynamicObject) {
        return WorkPackageUtils.checkCustomerWorkCardStatus(ObjectConverterWrapper.getString(customerJobCardStatusProp.getValueFast(dynamicObject)));
    }

    /**
     * Marks every current report (ishistory '0') of the batch's packages as history ('1'), so
     * reports left from earlier runs stop being current once this run's reports are saved.
     */
    private void archiveDifferenceReport(List<Long> workPackIds) {
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("workpackageid", QCP.in, workPackIds);
        filters[1] = new QFilter("ishistory", QCP.equals, '0');
        DynamicObject[] datas = BusinessDataServiceHelper.load("pmpd_difference_report", "ishistory", filters);
        for (DynamicObject data : datas) {
            data.set("ishistory", '1');
        }
        // update persists the changed flag on the loaded reports; when none are current the array
        // is empty.
        SaveServiceHelper.update(datas);
    }

    /**
     * Reads the property handles from the first package's type; because the same handles are
     * applied to every package and row, this must run before any grouping or id reading.
     */
    private void initProp(ExtendedDataEntity firstDataEntity) {
        EntityType subEntityType = (EntityType) firstDataEntity.getDataEntity().getDynamicObjectType();
        this.idProp = subEntityType.getPrimaryKey();
        this.customerJobCardNoProp = subEntityType.findProperty("customer_jobcardno");
        this.customerJobCardStatusProp = subEntityType.findProperty("customer_jobcardstatus");
        this.customerJobCardVersionProp = subEntityType.findProperty("customer_jobcardversion");
        this.supplementaryCodeProp = subEntityType.findProperty("auxiliarycode");
    }

    /**
     * Queries at most one management record with the package's manageid and returns (customer,
     * equipment) as item1 and item2; null when no record matches, which the caller turns into a
     * cancelled operation.
     */
    private Tuple<Long, Long> getExecuteWorkPackageManageInfo(ExtendedDataEntity workPackage) {
        String selectFields = "customer, equipment";
        QFilter[] filters = {new QFilter("id", QCP.equals, workPackage.getValue("manageid"))};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "pmpd_exec_workpack_manage", selectFields, filters, null, 1)) {
            if (dataSet.isEmpty()) {
                return null;
            }
            Row row = dataSet.next();
            return new Tuple<>(row.getLong(0), row.getLong(1));
        }
    }

    /**
     * Walks one package's grouped rows through a fixed decision tree per card number: no stored
     * card with that number gives defect reports; a filled supplementary code needs the same
     * stored code and then the same version; a blank code looks for the version under every stored
     * code except those containing DUP. Groups that find cards go to handleSingleOrMultiWorkCard,
     * others get their card data cleared. Returns the new reports; rows and paramsList change as a
     * side effect.
     */
    private List<DynamicObject> matchWorkCard(
            Long workPackageId,
            Map<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>>> customerJobCardMap4JobCardList,
            Map<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/>>> customerJobCardMap4JobCardDatabase) {

        // 遍历每张工作包明细[客户工卡]，寻找可用的工卡
        List<DynamicObject> differenceReportList = new ArrayList<>(10);
        for (Map.Entry<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>>> customerJobCardNoEntry : customerJobCardMap4JobCardList.entrySet()) {
            String customerJobCardNo = customerJobCardNoEntry.getKey();
            Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>> supplementaryCodeMap4JobCardList = customerJobCardNoEntry.getValue();

            // 判断该客户工卡编号是否存在数据库中
            Map<String, Map<String, List<DynamicObject>>> supplementaryCodeMap4Database = customerJobCardMap4JobCardDatabase.get(customerJobCardNo);
            // Also covers a number whose stored map is empty: every supplementary code and version
            // group of that number gets its own defect report.
            if (MapUtils.isEmpty(supplementaryCodeMap4Database)) {
                // 该客户工卡编号不存在数据库中，存在 缺失工卡
                differenceReportList.addAll(genMissingWorkCardReports(workPackageId, customerJobCardNo, supplementaryCodeMap4JobCardList));
                continue;
            }

            // 遍历工作包的补充码
            for (Map.Entry<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>> supplementaryCodeEntry : supplementaryCodeMap4JobCardList.entrySet()) {
                String supplementaryCode = supplementaryCodeEntry.getKey();
                Map<String /*客户工卡版本号*/, List<DynamicObject>> versionMap4JobCardList = supplementaryCodeEntry.getValue();

                // 判断该工作包明细，是否有填写补充码
                if (StringUtils.isNotBlank(supplementaryCode)) {
                    // 存在补充码，先从数据库获取该补充码对应的数据
                    Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/> versionMap4Database = supplementaryCodeMap4Database.get(supplementaryCode);
                    // The code is filled but no stored card of this number carries it: one defect
                    // report per version of the group, and those rows lose their card data.
                    if (MapUtils.isEmpty(versionMap4Database)) {
                        // 存在补充码，但是数据库中不存在，产生缺件
                        differenceReportList.addAll(genMissingWorkCardReports(workPackageId, customerJobCardNo, supplementaryCode, versionMap4JobCardList));
                        continue;
                    }

                    for (Map.Entry<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/> versionEntry : versionMap4JobCardList.entrySet()) {
                        String customerJobCardVersion = versionEntry.getKey();
                        List<DynamicObject> workPackEntryCollection = versionEntry.getValue();
                        List<DynamicObject> workCards = versionMap4Database.get(customerJobCardVersion);
                        // Version lookup is exact equality on the key; when it fails, one
                        // inconsistent-version report lists every stored card of this code with
                        // its version, and the rows are cleared while other versions of the group
                        // are still tried.
                        if (CollectionUtils.isEmpty(workCards)) {
                            // 补充码存在，但是版本号找不到，产生版本号不一致的差异报告
                            differenceReportList.add(genInconsistentVersionReport(workPackageId, customerJobCardNo, supplementaryCode, customerJobCardVersion, versionMap4Database));
                            // 清除匹配的工卡ID和版本号
                            WorkPackageUtils.clearMatchResult(workPackEntryCollection, isContractWorkPackage);
                            continue;
                        }

                        // 查找到工卡，检测工卡信息
                        handleSingleOrMultiWorkCard(differenceReportList, workPackageId, customerJobCardNo, supplementaryCode, customerJobCardVersion, workCards, workPackEntryCollection);
                    }
                    // A filled code is fully handled above, so the blank-code search below never
                    // runs for it.
                    continue;
                }

                // When the number's only stored code contains DUP, blank-code rows are reported as
                // defect instead of being matched. If several codes exist and all contain DUP, the
                // loop below skips every one and each version ends in an inconsistent-version
                // report with no card entries.
                if (supplementaryCodeMap4Database.size() == 1) {
                    String[] keys = supplementaryCodeMap4Database.keySet().toArray(new String[0]);
                    if (verifySupplementaryCode(keys[0])) {
                        // 存在唯一且是重复码，表明是缺件
                        differenceReportList.addAll(genMissingWorkCardReports(workPackageId, customerJobCardNo, supplementaryCode, versionMap4JobCardList));
                        continue;
                    }
                }

                // 缺省补充码的，去寻找匹配的版本号
                List<Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/>> versionMap4DatabaseList = null;
                // For each version of the blank-code rows, collects that version's cards from all
                // non-DUP stored codes; e.g. version B held once under S1 and once under S2 gives
                // two cards, which are then treated as a multiple match.
                for (Map.Entry<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/> versionEntry : versionMap4JobCardList.entrySet()) {
                    String customerJobCardVersion = versionEntry.getKey();

                    // 所有补充码都找一遍版本号
                    List<DynamicObject> allWorkCard = new ArrayList<>(10);
                    for (Map.Entry<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/>> supplementaryCodeEntry4Database : supplementaryCodeMap4Database.entrySet()) {
                        // 过滤重复码
                        if (verifySupplementaryCode(supplementaryCodeEntry4Database.getKey())) {
                            continue;
                        }
                        Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/> versionMap4Database = supplementaryCodeEntry4Database.getValue();
                        List<DynamicObject> workCards = versionMap4Database.get(customerJobCardVersion);
                        if (workCards != null) {
                            allWorkCard.addAll(workCards);
                        }
                    }

                    if (allWorkCard.isEmpty()) {
                        // 所有补充码下都找不到该版本号，产生版本号不一致的差异报告
                        if (versionMap4DatabaseList == null) {
                            // Built once per blank-code group and reused for its later versions;
                            // it holds the version maps of the non-DUP codes only, so the report
                            // lists every version stored under those codes.
                            versionMap4DatabaseList = supplementaryCodeMap4Database.entrySet().stream().
                                    filter(entry -> !verifySupplementaryCode(entry.getKey())).
                                    map(Map.Entry::getValue).
                                    collect(Collectors.toList());
                        }
                        differenceReportList.add(genInconsistentVersionReport(workPackageId, customerJobCardNo, supplementaryCode, customerJobCardVersion, versionMap4DatabaseList));
                        // Clears only the rows of this version; the remaining versions of the same
                        // group are still tried.
                        WorkPackageUtils.clearMatchResult(versionEntry.getValue(), isContractWorkPackage);
                        continue;
                    }

                    // 查找到工卡，检测工卡信息
                    handleSingleOrMultiWorkCard(differenceReportList, workPackageId, customerJobCardNo,
                            supplementaryCode, customerJobCardVersion, allWorkCard, versionEntry.getValue());
                }
            }
        }
        return differenceReportList;
    }

    /**
     * True when the code contains DUP in any letter case, e.g. "S1-dup"; such stored codes are
     * left out of blank-code matching.
     */
    private boolean verifySupplementaryCode(String supplementaryCode) {
        return StringUtils.containsIgnoreCase(supplementaryCode, "DUP");
    }

    /**
     * Applies one group's candidate cards to its rows. A single card that passes verifyWorkCard
     * fills every row and returns early; in every other path the rows still without a card are
     * cleared by the last statement. With several cards, selections saved in earlier multi reports
     * pick the card row by row. Example: rows R1, R2, R3, cards C1, C2, saved selections R1→C1 and
     * R2→C2: R1 and R2 are filled and removed, R3 goes into a new multi report and is cleared.
     */
    private void handleSingleOrMultiWorkCard(
            List<DynamicObject> differenceReportList,
            Long workPackageId,
            String customerJobCardNo,
            String supplementaryCode,
            String customerJobCardVersion,
            List<DynamicObject> workCards,
            List<DynamicObject> workPackEntrys) {
        if (workCards.size() == 1) {
            DynamicObject workCard = workCards.get(0);
            //  检测工卡是否满足 工卡没有页码
            List<String> differenceTypes = verifyWorkCard(workCard);
            // Any difference type blocks the match: no row gets the card, a report naming the
            // types is added, and the final clear runs.
            if (differenceTypes.isEmpty()) {
                // 满足条件，更新工作包明细的版本号和工卡id
                for (DynamicObject workPackEntry : workPackEntrys) {
                    // Each pair is (card pk, row pk), collected for
                    // WorkPackVersionUtils.update4WorkCard inside the save transaction.
                    paramsList.add(new Object[]{workCard.getPkValue(), workPackEntry.getPkValue()});
                    WorkPackageUtils.fillJobCardInfo(workPackEntry, workCard, isContractWorkPackage);
                }
                return;
            } else {
                // 不满足检测项，产生差异报告
                differenceReportList.add(
                        genOtherTypeReport(
                                workPackageId,
                                customerJobCardNo,
                                supplementaryCode,
                                customerJobCardVersion,
                                workCard,
                                differenceTypes));
            }
        } else {
            // 多个工卡校验
            // 先从数据库中查询已保存的选中映射关系
            Map<Long, Long> selectedWorkCardMap = getSelectedWorkCardMap(workPackageId);
            // No saved selection for this package at all: every row of the group goes into one
            // multi report, and all of them are cleared.
            if (selectedWorkCardMap.isEmpty()) {
                // 项目中没有选中过工卡，生成多个工卡的差异报告
                differenceReportList.add(genMultipleWorkCardReport(workPackageId, customerJobCardNo, supplementaryCode, customerJobCardVersion, workCards, workPackEntrys));
            } else {
                // Keys the candidates by id so a saved selection is honoured only if it names a
                // card of this group; on duplicate ids the first card is kept.
                Map<Long, DynamicObject> workCardMap = workCards.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity(), (k1, k2) -> k1));
                // 存在项目经理匹配过的工卡
                Iterator<DynamicObject> iterator = workPackEntrys.iterator();
                while (iterator.hasNext()) {
                    // 遍历工作包明细，寻找该明细匹配工卡
                    DynamicObject workPackageEntry = iterator.next();
                    // The cast expects the row primary key to be a Long.
                    long workPackageEntryId = (long) workPackageEntry.getPkValue();
                    Long workCardId = selectedWorkCardMap.get(workPackageEntryId);
                    if (workCardId == null) {
                        // 找不到该明细对应选中的工卡，跳过，后续会生成差异报告
                        continue;
                    }
                    DynamicObject workCard = workCardMap.get(workCardId);
                    if (workCard == null) {
                        // 找不到该明细对应选中的工卡，跳过，后续会生成差异报告
                        continue;
                    }

                    // 找到明细对应的工卡，从分组中删掉，剩余明细后面生成差异报告
                    iterator.remove();
                    paramsList.add(new Object[]{workCard.getPkValue(), workPackageEntry.getPkValue()});
                    WorkPackageUtils.fillJobCardInfo(workPackageEntry, workCard, isContractWorkPackage);
                }



                // The list now holds only unmatched rows, since matched ones were removed through
                // the iterator; that removal also shrinks the list held in the package's grouping
                // map.
                if (!workPackEntrys.isEmpty()) {
                    // 有明细未找到匹配的工卡，生成差异报告
                    differenceReportList.add(genMultipleWorkCardReport(workPackageId, customerJobCardNo, supplementaryCode, customerJobCardVersion, workCards, workPackEntrys));
                }
            }
        }

        // 清除匹配的工卡ID和版本号
        WorkPackageUtils.clearMatchResult(workPackEntrys, isContractWorkPackage);
    }

    /**
     * Returns row id → card id selections saved in earlier multi reports of the package. Only one
     * package is cached at a time, so a call for a different id replaces the cache with a fresh
     * query; within one matchWorkCard call every lookup uses the same id.
     */
    private Map<Long, Long> getSelectedWorkCardMap(long workPackageId) {
        // The loaded result, empty or not, is kept in the field and returned on later calls for
        // the same workPackageId.
        if (this.selectedWorkCardMap != null && this.selectedWorkPackageId == workPackageId) {
            return this.selectedWorkCardMap;
        }
        // Recorded before querying, so the cache check above pairs this id with the map assigned
        // below.
        this.selectedWorkPackageId = workPackageId;
        String selectFields = "entryentity.jobcard, entry_workpack.workpackentryid";
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("workpackageid", QCP.equals, workPackageId);
        // ",multi," is the exact string setMultiDropDownValues writes for the multi type, so only
        // reports whose type list is exactly that value are read.
        filters[1] = new QFilter("differencetype", QCP.equals, ",multi,");
        filters[2] = new QFilter("entryentity.isselect", QCP.equals, '1');
        // Newest report first combined with putIfAbsent means the most recent selection wins for
        // each row; e.g. R1 selected C1 in report 10 and C2 in report 12 gives R1→C2.
        String orderBy = "id desc";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "pmpd_difference_report", selectFields, filters, orderBy)) {
            if (dataSet.isEmpty()) {
                // The empty map is cached too, so a package without selections is queried only
                // once; callers only read the result.
                this.selectedWorkCardMap = Collections.emptyMap();
            } else {
                this.selectedWorkCardMap = new HashMap<>(16);
                // Column 1 (the row id) becomes the key and column 0 (the selected card) the
                // value.
                for (Row row : dataSet) {
                    this.selectedWorkCardMap.putIfAbsent(
                            ObjectConverterWrapper.getLong(row.get(1)),
                            ObjectConverterWrapper.getLong(row.get(0)));
                }
            }
        }
        return this.selectedWorkCardMap;
    }

    /**
     * 存在工卡类型不一致，产生差异报告
     */
    private DynamicObject genOtherTypeReport(
            Long workPackageId,
            String customerJobCardNo,
            String supplementaryCode,
            String customerJobCardVersion,
            DynamicObject workCard,
            List<String> differenceTypes) {

        // 生成差异报告
        DynamicObject report = genWorkPackDifferenceReport(workPackageId, customerJobCardNo, customerJobCardVersion, supplementaryCode);

        // 只存在一个工卡，但不满足工卡信息
        setMultiDropDownValues(report, String.join(",", differenceTypes));

        // 报告添加工卡与版本号
        DynamicObjectCollection collection = report.getDynamicObjectCollection("entryentity");
        // One entry for the single card that failed verification, numbered 1.
        DynamicObject reportEntry = collection.addNew();
        reportEntry.set("seq", 1);
        reportEntry.set("jobcard_id", workCard.getPkValue());
        // Records the card's own cardversion as the differing version.
        reportEntry.set("differenceversion", workCard.get("cardversion"));

        return report;
    }


    /**
     * 验证匹配到的工卡
     * <p>
     * 1.工卡信息中如果没有页码，就说明这张工卡没有充实过，此种情况应该产生差异
     *
     * @param workCard 工卡
     */
    private List<String> verifyWorkCard(DynamicObject workCard) {
        List<String> types = new ArrayList<>(10);
        // 检测工卡是否满足 工卡没有页码
        if (WorkPackageUtils.verifyWorkHourInfo(workCard)) {
            // A true result from verifyWorkHourInfo adds the nopagehours type; an empty list is
            // what handleSingleOrMultiWorkCard takes as a usable card.
            types.add("nopagehours");
        }
        return types;
    }

    /**
     * 工卡多个，但是没人选中，生成客户数据与工作包数据不一致的差异报告
     */
    private DynamicObject genMultipleWorkCardReport(
            Long workPackageId,
            String customerJobCardNo,
            String supplementaryCode,
            String customerJobCardVersion,
            List<DynamicObject> workCards,
            List<DynamicObject> workPackEntrys) {
        // 生成差异报告
        DynamicObject report = genWorkPackDifferenceReport(workPackageId, customerJobCardNo, customerJobCardVersion, supplementaryCode);

        // 存在多个匹配工卡且项目经理没有选中，客户数据与工作包数据不一致
        setMultiDropDownValues(report, "multi");

        // 报告添加匹配工卡
        DynamicObjectCollection collection = report.getDynamicObjectCollection("entryentity");
        // Every candidate card is listed, not only those selected before.
        for (DynamicObject workCard : workCards) {
            DynamicObject reportEntry = collection.addNew();
            // seq is read after addNew, so entries are numbered 1, 2, 3 in order.
            reportEntry.set("seq", collection.size());
            reportEntry.set("jobcard_id", workCard.getPkValue());
            reportEntry.set("differenceversion", workCard.get("cardversion"));
        }

        // 报告添加工作包明细
        DynamicObjectCollection workPackCollection = report.getDynamicObjectCollection("entry_workpack");
        // Only the rows passed in are listed; in the partial-selection case these are the rows
        // left unmatched.
        for (DynamicObject workPackEntry : workPackEntrys) {
            DynamicObject reportEntry = workPackCollection.addNew();
            reportEntry.set("seq", workPackCollection.size());
            reportEntry.set("workpackentryid", workPackEntry.getPkValue());
        }

        return report;
    }

    /**
     * 缺省补充码时，所有补充码下都找不到对应版本的工卡，生成版本号不一致的差异报告
     */
    private DynamicObject genInconsistentVersionReport(
            Long workPackageId,
            String customerJobCardNo,
            String supplementaryCode,
            String customerJobCardVersion,
            List<Map<String /*客户工卡版本号*/, List<DynamicObject>>> versionMap4DatabaseList) {
        // 生成差异报告
        DynamicObject report = genWorkPackDifferenceReport(workPackageId, customerJobCardNo, customerJobCardVersion, supplementaryCode);

        // 项目客户工卡版本不一致
        setMultiDropDownValues(report, "inconformity");

        // Lists every card under every version of the given maps, each with its version, so the
        // report shows which versions do exist; an empty list yields a report with no card
        // entries.
        DynamicObjectCollection collection = report.getDynamicObjectCollection("entryentity");
        for (Map<String /*客户工卡版本号*/, List<DynamicObject>> versionMap4Database : versionMap4DatabaseList) {
            for (Map.Entry<String /*客户工卡版本号*/, List<DynamicObject>> entry : versionMap4Database.entrySet()) {
                String differenceVersion = entry.getKey();
                for (DynamicObject workCard : entry.getValue()) {
                    DynamicObject reportEntry = collection.addNew();
                    reportEntry.set("seq", collection.size());
                    reportEntry.set("differenceversion", differenceVersion);
                    reportEntry.set("jobcard_id", workCard.getPkValue());
                }
            }
        }

        return report;
    }

    /**
     * 补充码下寻找不到匹配版本的工卡，生成版本号不一致的差异报告
     */
    private DynamicObject genInconsistentVersionReport(
            Long workPackageId,
            String customerJobCardNo,
            String supplementaryCode,
            String customerJobCardVersion,
            Map<String /*客户工卡版本号*/, List<DynamicObject>> versionMap4Database) {
        // 生成差异报告
        DynamicObject report = genWorkPackDifferenceReport(workPackageId, customerJobCardNo, customerJobCardVersion, supplementaryCode);

        // 项目客户工卡版本不一致
        setMultiDropDownValues(report, "inconformity");

        // Same listing as the list overload, limited to the cards filed under one supplementary
        // code.
        DynamicObjectCollection collection = report.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String /*客户工卡版本号*/, List<DynamicObject>> entry : versionMap4Database.entrySet()) {
            String differenceVersion = entry.getKey();
            for (DynamicObject workCard : entry.getValue()) {
                DynamicObject reportEntry = collection.addNew();
                reportEntry.set("seq", collection.size());
                reportEntry.set("differenceversion", differenceVersion);
                reportEntry.set("jobcard_id", workCard.getPkValue());
            }
        }
        return report;
    }

    /**
     * One defect report per version key of the group, all with the given code, and the group's
     * rows are cleared. Used when a filled code is absent from the database and when a blank code
     * meets only a DUP code.
     */
    private List<DynamicObject> genMissingWorkCardReports(
            Long workPackageId,
            String customerWorkCardNo,
            String supplementaryCode,
            Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/> workPackVersionMap) {
        List<DynamicObject> missingWorkCardReports = new ArrayList<>(10);
        for (Map.Entry<String /*客户工卡版本号*/, List<DynamicObject>> entry : workPackVersionMap.entrySet()) {
            String customerWorkCardVersion = entry.getKey();

            // 生成缺失差异报告
            DynamicObject report = genWorkPackDifferenceReport(workPackageId, customerWorkCardNo, customerWorkCardVersion, supplementaryCode);
            setMultiDropDownValues(report, "defect");
            missingWorkCardReports.add(report);

            // 清除匹配的工卡ID和版本号
            WorkPackageUtils.clearMatchResult(entry.getValue(), isContractWorkPackage);
        }
        return missingWorkCardReports;
    }

    /**
     * Defect reports for a card number with no stored cards: one per (code, version) pair, e.g.
     * code S1 with versions A and B plus a blank code with version A gives three reports.
     */
    private List<DynamicObject> genMissingWorkCardReports(
            Long workPackageId,
            String customerWorkCardNo,
            Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>> supplementaryCodeMap4JobCardList) {
        List<DynamicObject> missingWorkCardReports = new ArrayList<>(10);

        for (Map.Entry<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>> supplementaryCodeEntry : supplementaryCodeMap4JobCardList.entrySet()) {
            String supplementaryCode = supplementaryCodeEntry.getKey();
            for (Map.Entry<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/> customerWorkCardVersionEntry : supplementaryCodeEntry.getValue().entrySet()) {
                String customerWorkCardVersion = customerWorkCardVersionEntry.getKey();

                // 生成缺失差异报告
                DynamicObject report = genWorkPackDifferenceReport(workPackageId, customerWorkCardNo, customerWorkCardVersion, supplementaryCode);
                setMultiDropDownValues(report, "defect");
                missingWorkCardReports.add(report);

                // 清除匹配的工卡ID和版本号
                WorkPackageUtils.clearMatchResult(customerWorkCardVersionEntry.getValue(), isContractWorkPackage);
            }
        }
        return missingWorkCardReports;
    }

    /**
     * Creates an unsaved report with the four key fields; every caller then sets the type through
     * setMultiDropDownValues, and these fields plus the type form the key compared by
     * processRepeat.
     */
    private DynamicObject genWorkPackDifferenceReport(Long workPackageId, String customerJobCardNo, String customerJobCardVersion, String supplementaryCode) {
        // 生成差异报告
        DynamicObject report = new DynamicObject(MetadataServiceHelper.getDataEntityType("pmpd_difference_report"));

        report.set("workpackageid", workPackageId);
        report.set("customer_jobcardno", customerJobCardNo);
        report.set("customer_jobcardversion", customerJobCardVersion);
        report.set("supplementarycode", supplementaryCode);

        return report;
    }

    /**
     * 设置多选下拉
     */
    private void setMultiDropDownValues(DynamicObject report, String dropDownValue) {
        // Wraps the value in commas, e.g. "multi" becomes ",multi," and "a,b" becomes ",a,b,"; the
        // same string goes to both fields and is the form getSelectedWorkCardMap queries.
        String multiValues = "," + dropDownValue + ",";
        report.set("differencetype", multiValues);
        report.set("typevalue", multiValues);
    }

    private Map<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*工卡*/>>>
    buildCustomerJobCardMap4JobCardDatabase(Set<String> customerJobCardNoSet, Tuple<Long, Long> executeWorkPackageManageInfo) {

        // The maintenance model is looked up from the equipment (item2) with the key modelmpdone;
        // its id filters cards by materialtype.
        long modelMpdOneId = WorkPackageUtils.getMaintenanceModel(executeWorkPackageManageInfo.item2, "modelmpdone");
        QFilter[] filters = new QFilter[4];
        // One query covers all card numbers of the batch, restricted to the management record's
        // customer (item1) and to enabled cards.
        filters[0] = new QFilter("cardnum", QCP.in, customerJobCardNoSet);
        filters[1] = new QFilter("customer", QCP.equals, executeWorkPackageManageInfo.item1);
        filters[2] = new QFilter("materialtype", QCP.equals, modelMpdOneId);
        filters[3] = new QFilter("enable", QCP.equals, '1');
        // WorkPackageUtils returns the cards grouped in the same three-level shape as the row map,
        // so matchWorkCard can look up both maps with the same keys.
        return WorkPackageUtils.getWorkCardByCustomWorkCard(filters);
    }

    /**
     * Groups one package's matchable rows by card number, then code, then version; rows sharing
     * all three end in one list and are matched as one group, e.g. two rows with 123/S1/A share a
     * list.
     */
    private Map<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>>>
    buildCustomerJobCardMap4JobCardList(DynamicObject dataEntity) {
        Map<String /*客户工卡编号*/, Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>>> resultMap = new HashMap<>(16);
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : collection) {
            if (cantMatch(entry)) {
                continue;
            }
            Map<String /*补充码*/, Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/>> supplementaryCodeMap = resultMap.computeIfAbsent(ObjectConverterWrapper.getString(customerJobCardNoProp.getValueFast(entry)), k -> new HashMap<>(16));
            Map<String /*客户工卡版本号*/, List<DynamicObject> /*明细*/> versionMap = supplementaryCodeMap.computeIfAbsent(ObjectConverterWrapper.getString(supplementaryCodeProp.getValueFast(entry)), k -> new HashMap<>(16));
            List<DynamicObject> workPackEntrys = versionMap.computeIfAbsent(ObjectConverterWrapper.getString(customerJobCardVersionProp.getValueFast(entry)), k -> new ArrayList<>(10));
            workPackEntrys.add(entry);
        }
        return resultMap;
    }

    /**
     * Returns ids of stored reports whose five key values equal those of a new report, so they are
     * deleted before the new ones are saved. Each matched tuple leaves fieldValues, so at most one
     * stored row is collected per new report; the query has no ishistory filter, so archived rows
     * can match as well as current ones.
     */
    private List<Object> processRepeat(List<DynamicObject> reports) {
        // No new reports means nothing to replace, so no query is run.
        if (reports.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> uniqueyKeys = getUniqueKeys();
        Tuple<List<Set<Object>>, List<List<Object>>> tuple = buildFieldValues(reports, uniqueyKeys);
        List<Set<Object>> filterFieldValues = tuple.item1;
        List<List<Object>> fieldValues = tuple.item2;

        // The per-key IN filters only narrow the query; e.g. new tuples (7, A) and (8, B) also let
        // a stored (7, B) through, which the exact comparison below rejects.
        QFilter[] filters = buildFilters(uniqueyKeys, filterFieldValues);
        // id comes first, so row.get(0) below is the report id.
        String selectFields = "id, " + String.join(",", uniqueyKeys);

        List<Object> removeIds = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "pmpd_difference_report", selectFields, filters, null)) {
            for (Row row : dataSet) {
                Iterator<List<Object>> iterator = fieldValues.iterator();
                while (iterator.hasNext()) {
                    List<Object> fieldValue = iterator.next();

                    boolean isMatch = true;
                    // Compares in getUniqueKeys order, which the tuples built by buildFieldValues
                    // share.
                    for (int i = 0; i < uniqueyKeys.size(); i++) {
                        String propName = uniqueyKeys.get(i);
                        Object value = row.get(propName);
                        if (!equalsValue(fieldValue.get(i), value)) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch) {
                        removeIds.add(row.get(0));
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return removeIds;
    }

    /**
     * One IN filter per key, each over the distinct values that key has among the new reports.
     */
    private QFilter[] buildFilters(List<String> uniqueyKeys, List<Set<Object>> fieldValues) {

        int size = uniqueyKeys.size();
        QFilter[] filters = new QFilter[size];
        for (int i = 0; i < size; i++) {
            filters[i] = new QFilter(uniqueyKeys.get(i), QCP.in, fieldValues.get(i));
        }
        return filters;
    }

    /**
     * item1 holds, per key, the distinct values across all reports for the query filters; item2
     * holds each report's values in key order for exact comparison. Example: two reports of
     * package 7 with versions A and B give sets such as {7} and {A, B}, and tuples [7, …, A, …]
     * and [7, …, B, …].
     */
    private Tuple<List<Set<Object>>, List<List<Object>>> buildFieldValues(List<DynamicObject> reports, List<String> uniqueyKeys) {
        int size = uniqueyKeys.size();
        List<IDataEntityProperty> uniqueyProps = convert(uniqueyKeys);
        List<Set<Object>> filterFieldValues = Lists.newArrayListWithExpectedSize(size);
        List<List<Object>> fieldValues = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            filterFieldValues.add(new HashSet<>(16));
        }
        for (DynamicObject report : reports) {
            List<Object> values = new ArrayList<>(10);
            for (int i = 0; i < size; i++) {
                Object value = uniqueyProps.get(i).getValueFast(report);
                filterFieldValues.get(i).add(value);
                values.add(value);
            }
            fieldValues.add(values);
        }
        return new Tuple<>(filterFieldValues, fieldValues);
    }

    /**
     * Resolves the key names to properties of the report entity so getValueFast can read them from
     * the new reports.
     */
    private List<IDataEntityProperty> convert(List<String> uniqueyKeys) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_difference_report");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        return uniqueyKeys.stream().map(properties::get).collect(Collectors.toList());
    }

    /**
     * The order here fixes the index shared by the filters, the tuples and the row comparison.
     */
    private List<String> getUniqueKeys() {
        return Lists.newArrayList(new String[]{"workpackageid", "customer_jobcardno", "supplementarycode", "customer_jobcardversion", "differencetype"});
    }

    /**
     * Compares a value from a new report with one read from the database: null equals only null,
     * Integer and Long compare numerically (5 equals 5L), BigDecimal uses compareTo (1.0 equals
     * 1.00), strings are compared after trimming ("A " equals "A"), and anything else uses equals.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        }

        if (v1 instanceof Integer && v2 instanceof Long) {
            return ((Integer) v1).longValue() == (Long) v2;
        }

        if (v1 instanceof Long && v2 instanceof Integer) {
            return ((Long) v1).longValue() == (Integer) v2;
        }

        if (v1 instanceof BigDecimal && v2 instanceof BigDecimal) {
            return ((BigDecimal) v1).compareTo((BigDecimal) v2) == 0;
        }

        if (v1 instanceof String && v2 instanceof String) {
            return ((String) v1).trim().equals(((String) v2).trim());
        }

        return v1.equals(v2);
    }
}
