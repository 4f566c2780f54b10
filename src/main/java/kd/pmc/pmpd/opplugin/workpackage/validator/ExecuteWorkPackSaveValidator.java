/*
 * Checks the entry rows of work packs being saved against entries stored in other work packs of
 * the same manageid and against each other, and hands results to later steps through operation
 * variables. validate must call queryWorkPackInfo first, which fills four maps from stored rows;
 * the row loop then reads and extends them. Rows with blank status go through
 * verifyCustomerJobCardNo, rows whose status checkCustomerWorkCardStatus accepts must resolve to a
 * stored entry id through buildUniqueKey, and every row goes through verifySupplementaryCode.
 * Matched entry ids are serialized as workPackEntry; imports also receive supplementNo and
 * name2Project.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 执行工作包保存校验器。
 *
 */
public class ExecuteWorkPackSaveValidator extends AbstractValidator {
    /**
     * An error on one row does not stop the loops; every row of every bill is checked and may add
     * several messages, each attached to the owning bill rather than to the row.
     */
    @Override
    public void validate() {
        // 客户工卡号-辅助码和系统中对应分录id的映射关系
        Map<String, Long> cancelOrRevisionMap = new HashMap<>(16);
        // 客户工卡号和系统中已存在的辅助码的映射关系
        Map<String, Set<String>> customerJobcardNoMap = new HashMap<>(16);
        // 工作包编号和最大补充序号的映射关系
        Map<String, Integer> maxSupplementNoMap = new HashMap<>(16);
        // 工作包编号和项目Id的映射关系
        Map<String, Long> name2Project = new HashMap<>(16);
        // 查询同一订单下其他工作包的分录数据
        queryWorkPackInfo(customerJobcardNoMap, maxSupplementNoMap, cancelOrRevisionMap, name2Project);
        // 校验时临时存储的客户工卡号和辅助码的映射关系
        Map<String, Set<String>> customerJobcardNoValidator = new HashMap<>(16);
        // 用于拼接客户工卡号-辅助码的字符串作为map的key
        StringBuilder buffer = new StringBuilder();
        // 存储需要回写的工作包分录Id和对应的客户工卡号-辅助码
        Map<Long, String> collect = new HashMap<>(16);
        // customerJobcardNoValidator and collect live outside this loop, so auxiliary code
        // duplicates are detected across all bills in the batch and write-back ids accumulate over
        // all of them; only failedKeys starts fresh for each bill.
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // 此工作包中校验失败的客户工卡号-辅助码集合
            Set<String> failedKeys = new HashSet<>(16);
            // r is the 1-based row number used in messages: the first entry (i = 0) is reported as
            // row 1.
            for (int i = 0, j = entryEntity.size(); i < j; i++) {
                DynamicObject entryRow = entryEntity.get(i);
                int r = i + 1;
                String customerJobcardNo = entryRow.getString("customer_jobcardno");
                String auxiliarycode = entryRow.getString("auxiliarycode");
                // 客户工卡状态
                String cardStatus = entryRow.getString("customer_jobcardstatus");
                // 客户工卡状态为空则进行客户工卡号相关校验
                if (StringUtils.isBlank(cardStatus)) {
                    // verifyCustomerJobCardNo also records this row's values into
                    // customerJobcardNoMap, so a later blank-status row with the same card number,
                    // in this bill or a later one, is compared against this row as well as against
                    // stored data.
                    this.verifyCustomerJobCardNo(extendedDataEntity, r, customerJobcardNoMap, customerJobcardNo, auxiliarycode);
                } else {
                    // 判断客户工卡状态是否为已作废或已修订
                    if (WorkPackageUtils.checkCustomerWorkCardStatus(cardStatus)) {
                        // 组装当前行的客户工卡号-辅助码
                        String complexKey = this.buildUniqueKey(buffer, customerJobcardNo, auxiliarycode);
                        // 获取系统中对应的分录id
                        Long oldEntryId = cancelOrRevisionMap.get(complexKey);
                        // 校验客户工卡状态
                        if (this.verifyCustomerJobCardStatus(extendedDataEntity, r, customerJobcardNo, auxiliarycode, cardStatus, oldEntryId)) {
                            // 校验通过, 记录需要回写的分录
                            collect.put(oldEntryId, complexKey);
                        } else {
                            // 校验失败, 记录该key, 后续从Map中剔除
                            failedKeys.add(complexKey);
                        }
                    }
                }
                // 检验辅助码重复
                this.verifySupplementaryCode(extendedDataEntity, r, customerJobcardNoValidator, customerJobcardNo, auxiliarycode);
            }
            // 剔除与本单校验失败的客户工卡号-辅助码相同的回写数据
            if (!failedKeys.isEmpty()) {
                // Drops from collect any entry whose key failed in this bill, including entries
                // that earlier bills added.
                collect.entrySet().removeIf(v -> failedKeys.contains(v.getValue()));
            }
        }
        // 将需要回写的分录ID通过操作变量传出
        this.getOption().setVariableValue("workPackEntry", SerializationUtils.toJsonString(collect));
        // 如果是从导入进行保存校验的, 则将工作包的最大补充序号和工作包对应的项目通过操作变量传出去
        if (WorkPackImportUtils.isFromImport(this.getOption())) {
            // Sent only for imports. The supplement map holds, per name, the highest supplement
            // among the other work packs.
            this.getOption().setVariableValue("supplementNo", SerializationUtils.toJsonString(maxSupplementNoMap));
            // name2Project only holds names whose supplement-0 stored pack has a non-zero project,
            // so a name with only supplementary packs is absent from the JSON.
            this.getOption().setVariableValue("name2Project", SerializationUtils.toJsonString(name2Project));
        }
    }

    /**
     * 辅助码重复校验
     *
     * @param extendedDataEntity      校验数据的扩展实体
     * @param r                       校验数据所在行下标
     * @param customerJobcardNoValidator  客户工卡号和辅助码的映射关系
     * @param customerJobcardNo       客户工卡号
     * @param auxiliarycode           辅助码
     */
    private void verifySupplementaryCode(ExtendedDataEntity extendedDataEntity, int r, Map<String, Set<String>> customerJobcardNoValidator, String customerJobcardNo, String auxiliarycode) {
        // A blank auxiliary code is never checked here. The set is keyed by card number and shared
        // by every bill in the batch; for example card C1 with code A in bill 1 row 3 and again in
        // bill 2 row 2 makes the second add return false and reports bill 2 row 2.
        if (StringUtils.isNotBlank(auxiliarycode)) {
            // 获取该客户工卡号已记录的辅助码集合
            Set<String> supplementaryCode = customerJobcardNoValidator.computeIfAbsent(customerJobcardNo, k -> new HashSet<>(16));
            // 校验当前的辅助码是否重复
            if (!supplementaryCode.add(auxiliarycode)) {
                // Metadata is loaded only when a duplicate is found, to build the localized field
                // names for the message.
                MainEntityType subEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
                String message = String.format(
                        ResManager.loadKDString("“%1$s”第%2$d行，当前“%3$s”存在重复的“%4$s=%5$s、%6$s=%7$s”数据。", "ExecuteWorkPackSaveValidator_0", "mmc-pmpd-opplugin"),
                        LocaleStringHelper.getPropertyDisplayName(subEntityType, "entryentity"),
                        r,
                        LocaleStringHelper.getPropertyDisplayName(subEntityType, "entryentity"),
                        LocaleStringHelper.getPropertyDisplayName(subEntityType, "customer_jobcardno"),
                        customerJobcardNo,
                        LocaleStringHelper.getPropertyDisplayName(subEntityType, "auxiliarycode"),
                        auxiliarycode
                );
                this.addErrorMessage(extendedDataEntity, message);
            }
        }
    }

    /**
     * 校验客户工卡状态
     *
     * @param extendedDataEntity      校验数据的扩展实体
     * @param r                       校验数据所在行下标
     * @param customerJobcardNo       客户工卡号
     * @param auxiliarycode 辅助码
     * @param cardStatus    客户工卡状态
     * @param oldEntryId    最新版数据的分录id
     * @return 是否校验通过, true:是,false:否
     */
    private boolean verifyCustomerJobCardStatus(ExtendedDataEntity extendedDataEntity, int r, String customerJobcardNo, String auxiliarycode, String cardStatus, Long oldEntryId) {
        // oldEntryId is null when no stored row of another work pack has this card-number/code key
        // with a status that checkCustomerWorkCardStatus rejects; a matching stored row whose
        // status it accepts was never put in the map, so it does not count.
        if (oldEntryId == null) {
            MainEntityType subEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
            // 当前行的客户工卡状态为已作废或已修订，但系统中不存在相同客户工卡号-辅助码的数据，报错提示。
            IDataEntityProperty property = subEntityType.findProperty("customer_jobcardstatus");
            // The status shows as the combo item's display text when the property is a ComboProp,
            // else as the raw value; a blank code is shown with the localized empty text,
            // otherwise as "=code".
            String message = String.format(
                    ResManager.loadKDString("“%1$s”第%2$d行，当“%3$s=%4$s”时，系统中不存在“%5$s=%6$s、%7$s%8$s”的数据。", "ExecuteWorkPackSaveValidator_1", "mmc-pmpd-opplugin"),
                    LocaleStringHelper.getPropertyDisplayName(subEntityType, "entryentity"),
                    r,
                    LocaleStringHelper.getPropertyDisplayName(subEntityType, "customer_jobcardstatus"),
                    property instanceof ComboProp ? ((ComboProp) property).getItemByName(cardStatus) : cardStatus,
                    LocaleStringHelper.getPropertyDisplayName(subEntityType, "customer_jobcardno"),
                    customerJobcardNo,
                    LocaleStringHelper.getPropertyDisplayName(subEntityType, "auxiliarycode"),
                    StringUtils.isBlank(auxiliarycode) ?
                        ResManager.loadKDString("为空", "ExecuteWorkPackSaveValidator_2", "mmc-pmpd-opplugin") :
                        String.format("=%s", auxiliarycode)
            );
            this.addErrorMessage(extendedDataEntity, message);
            // false makes validate record the key in failedKeys instead of collect.
            return false;
        }
        return true;
    }

    /**
     * 校验客户工卡号
     *
     * @param extendedDataEntity      校验数据的扩展实体
     * @param r                       校验数据所在行下标
     * @param customerJobcardNoMap    客户工卡号和辅助码的映射关系
     * @param customerJobcardNo       客户工卡号
     * @param auxiliarycode 辅助码
     */
    private void verifyCustomerJobCardNo(ExtendedDataEntity extendedDataEntity, int r, Map<String, Set<String>> customerJobcardNoMap, String customerJobcardNo, String auxiliarycode) {
        // 客户工卡状态为空时，不允许存在重复的客户工卡号和辅助码组合。
        // 辅助码为空时，不允许客户工卡号重复
        if (StringUtils.isBlank(auxiliarycode)) {
            // With a blank code, any earlier occurrence of the card number fails whatever code it
            // had: stored C1 with code X makes a new C1 row with a blank code fail.
            if (customerJobcardNoMap.containsKey(customerJobcardNo)) {
                MainEntityType subEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
                String message = String.format(
                        ResManager.loadKDString("“%1$s”第%2$d行，系统中存在重复的“%3$s为空、%4$s=%5$s”数据。", "ExecuteWorkPackSaveValidator_3", "mmc-pmpd-opplugin"),
                        LocaleStringHelper.getPropertyDisplayName(subEntityType, "entryentity"),
                        r,
                        LocaleStringHelper.getPropertyDisplayName(subEntityType, "customer_jobcardstatus"),
                        LocaleStringHelper.getPropertyDisplayName(subEntityType, "customer_jobcardno"),
                        customerJobcardNo
                );
                this.addErrorMessage(extendedDataEntity, message);
            } else {
                // 记录该客户工卡号及空辅助码
                Set<String> s = customerJobcardNoMap.computeIfAbsent(customerJobcardNo, k -> new HashSet<>(16));
                s.add(auxiliarycode);
            }
        } else {
            // A card number not yet in the map is neither checked nor recorded, so two new rows
            // with C1 and code X both pass here; verifySupplementaryCode reports that pair
            // instead.
            Set<String> s = customerJobcardNoMap.get(customerJobcardNo);
            // 客户工卡号已存在且辅助码重复时报错
            if (s != null) {
                // add both tests and records: stored C1/X makes a row C1/X fail, while a row C1/Y
                // passes and is recorded, so a second C1/Y row fails.
                if (!s.add(auxiliarycode)) {
                    MainEntityType subEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
                    String message = String.format(
                            ResManager.loadKDString("“%1$s”第%2$d行，系统中存在重复的“%3$s为空、%4$s=%5$s、%6$s=%7$s”数据。", "ExecuteWorkPackSaveValidator_4", "mmc-pmpd-opplugin"),
                            LocaleStringHelper.getPropertyDisplayName(subEntityType, "entryentity"),
                            r,
                            LocaleStringHelper.getPropertyDisplayName(subEntityType, "customer_jobcardstatus"),
                            LocaleStringHelper.getPropertyDisplayName(subEntityType, "customer_jobcardno"),
                            customerJobcardNo,
                            LocaleStringHelper.getPropertyDisplayName(subEntityType, "auxiliarycode"),
                            auxiliarycode
                    );
                    this.addErrorMessage(extendedDataEntity, message);
                }
            }
        }
    }

    /**
     * 查询工作包单据
     *
     * @param customerJobcardNoMap    客户工卡号和辅助码的映射关系
     * @param maxSupplementNoMap      工作包编号和最大补充序号的映射关系
     * @param cancelOrRevisionMap     客户工卡号-辅助码和分录id的映射关系
     * @param name2Project            工作包编号和项目Id的映射关系
     */
    private void queryWorkPackInfo(Map<String, Set<String>> customerJobcardNoMap, Map<String, Integer> maxSupplementNoMap, Map<String, Long> cancelOrRevisionMap, Map<String, Long> name2Project) {

        // 订单id
        long manageid = this.getDataEntities()[0].getDataEntity().getLong("manageid");
        // 本次校验的单据id, 查询时忽略
        Set<Long> ignoreId = new HashSet<>(16);
        // manageid came from the first bill only, so the query covers one order for the whole
        // batch; every bill's id is collected so that its stored rows are skipped.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            ignoreId.add(ObjectConverterWrapper.getLong(dataEntity.getBillPkId()));
        }
        // 临时对象
        StringBuilder buffer = new StringBuilder();
        // 查询同一订单下的工作包分录, 按分录id降序
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getSimpleName(),
                "pmpd_exec_workpack",
                "id, name, supplement, entryentity.id, entryentity.customer_jobcardno, entryentity.auxiliarycode, entryentity.customer_jobcardstatus, project",
                new QFilter[]{new QFilter("manageid", "=", manageid)},
                "entryentity.id desc")) {
            // Rows arrive by descending entry id, and the putIfAbsent call below relies on this to
            // keep the newest value per key.
            for (Row row : dataSet) {
                // 传入的数据的id, 不需要对传入的数据进行判断, 会统一在后续进行校验
                if (ignoreId.contains(ObjectConverterWrapper.getLong(row.get(0)))) {
                    // Stored copies of the bills being saved are skipped; their current rows are
                    // checked in validate instead.
                    continue;
                }
                // Column indexes follow the select list: 0 id, 1 name, 2 supplement, 3 entry id, 4
                // card number, 5 code, 6 status, 7 project.
                String name = ObjectConverterWrapper.getString(row.get(1));
                // The merge below keeps the highest supplement seen per name, whichever work pack
                // holds the newest entry.
                Integer supplement = ObjectConverterWrapper.getInt(row.get(2));
                // 如果是主号码, 则将它的项目也进行存储, 备用
                if (supplement == 0) {
                    // Only rows with supplement 0 supply a project, and a zero project is not
                    // stored, so it cannot overwrite a non-zero one.
                    Long project = ObjectConverterWrapper.getLong(row.get(7));
                    if(project != 0L) {
                        name2Project.put(name, project);
                    }
                }
                // 存储最大的补充序号，后续使用
                maxSupplementNoMap.merge(name, supplement, Math::max);
                // 客户工卡号
                String customerCardNo = ObjectConverterWrapper.getString(row.get(4));
                // 辅助码
                String aidCode = ObjectConverterWrapper.getString(row.get(5));
                // 用set记录客户工卡号对应的辅助码
                Set<String> nos = customerJobcardNoMap.computeIfAbsent(customerCardNo, k -> new HashSet<>(16));
                // Every stored row feeds this map whatever its status, including rows that the
                // status check below skips.
                nos.add(aidCode);
                // 客户工卡状态
                String status = ObjectConverterWrapper.getString(row.get(6));
                // Rows whose status checkCustomerWorkCardStatus accepts are left out of
                // cancelOrRevisionMap, so a status row in validate can only match a stored entry
                // in some other state.
                if (WorkPackageUtils.checkCustomerWorkCardStatus(status)) {
                    continue;
                }
                // 组装复合主键
                String key = this.buildUniqueKey(buffer, customerCardNo, aidCode);
                // 构建主键-分录id的map数据
                cancelOrRevisionMap.putIfAbsent(key, ObjectConverterWrapper.getLong(row.get(3)));
            }
        }
    }

    /**
     * 构建唯一主键
     *
     * @param buffer             临时字符串对象
     * @param customerJobCardNo  客户工卡号
     * @param auxiliarycode  辅助码
     * @return 唯一主键
     */
    private String buildUniqueKey(StringBuilder buffer, String customerJobCardNo, String auxiliarycode) {
        // Clearing first lets one builder be reused across calls. Only the code is trimmed: card A
        // with code " 1 " gives "A-1", the same key as code "1".
        buffer.setLength(0);
        buffer.append(customerJobCardNo).append('-').append(auxiliarycode.trim());
        return buffer.toString();
    }
}
