/*
 * Checks each work pack before work orders are generated from it; each failed rule adds its own
 * message to the pack, so one pack can get several. Properties are resolved once from the sub
 * entity type and read with getValueFast, header fields on the bill and entry fields on each row,
 * while the entry loop tracks whether any row has a status that checkCustomerWorkCardStatus
 * rejects.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 工作包生成工单时校验器
 * 1、数据状态不是“prepare”时，报错提示。
 * 2、项目为空时，报错提示：【项目】为空。
 * 3、客户工卡状态为非已修订、非已作废的分录，其工卡为空时，报错提示该行工卡为空。
 * 4、客户工卡状态均为已修订或已作废时，报错提示：【客户工卡状态】均为【已修订】或【已作废】。
 */
public class GenerateMroOrderValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Property lookups happen once per call, outside the bill loop, and the resulting objects
        // are reused for every bill and row.
        MainEntityType mainEntityType = this.validateContext.getSubEntityType();
        IDataEntityProperty projectIdProp = mainEntityType.findProperty("project_id");
        IDataEntityProperty datastatusProp = mainEntityType.findProperty("datastatus");
        IDataEntityProperty seqProp = mainEntityType.findProperty("entryentity.seq");
        IDataEntityProperty jobIdProp = mainEntityType.findProperty("jobid");
        IDataEntityProperty jobCardIdProp = mainEntityType.findProperty("jobcard_id");
        ComboProp customerJobcardStatusProp = (ComboProp) mainEntityType.findProperty("customer_jobcardstatus");
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String datastatusValue = ObjectConverterWrapper.getString(datastatusProp.getValueFast(dataEntity));
            // Comparing from the literal means a null status also fails.
            if (!"prepare".equals(datastatusValue)) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("只有“%1$s”的数据才允许%2$s。", "GenerateMroOrderValidator_3", "mmc-pmpd-opplugin"), ((ComboProp) datastatusProp).getItemByName("prepare"), getOperationName()));
            }
            long project = ObjectConverterWrapper.getLong(projectIdProp.getValueFast(dataEntity));
            // A project value converted to 0 is treated as missing.
            if(project == 0L){
              // 【项目】为空。
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%s”为空。", "GenerateMroOrderValidator_4", "mmc-pmpd-opplugin"), LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "project")));
            }
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // 标识是否所有分录都未生成工单(默认未生成)
            boolean needMoJob = true;
            // 标识客户工卡状态是否都是已修订或已作废的数据
            boolean onlyAllRevisionOrObsolete = true;
            // An empty entry collection leaves onlyAllRevisionOrObsolete true, so a pack with no
            // rows gets the all-revised-or-cancelled message at the end.
            for (DynamicObject dataRow : entryEntity) {
                String status = ObjectConverterWrapper.getString(customerJobcardStatusProp.getValueFast(dataRow));
                // 不是已修订和已作废状态的数据
                if (!WorkPackageUtils.checkCustomerWorkCardStatus(status)) {
                    // One row with a rejected status is enough to clear the flag, and only such
                    // rows are checked for a job card.
                    onlyAllRevisionOrObsolete = false;
                    // 工卡为空则报错
                    if(ObjectConverterWrapper.getLong(jobCardIdProp.getValueFast(dataRow)) == 0L){
                        // The row number comes from the entry's seq field, not the loop position.
                        String message = String.format(ResManager.loadKDString("“%1$s”第%2$d行，“%3$s”为空。", "GenerateMroOrderValidator_5", "mmc-pmpd-opplugin"),
                                LocaleStringHelper.getPropertyDisplayName(mainEntityType, "entryentity"),
                                ObjectConverterWrapper.getInt(seqProp.getValueFast(dataRow)),
                                LocaleStringHelper.getPropertyDisplayName(mainEntityType, "entryentity.jobcard")
                        );
                        this.addErrorMessage(extendedDataEntity, message);
                    }
                    // 记录是否存在已生成工单的分录
                    if (needMoJob) {
                        needMoJob = ObjectConverterWrapper.getLong(jobIdProp.getValueFast(dataRow)) == 0L;
                    }
                }
            }
            // 客户工卡状态均为已修订或已作废
            if (onlyAllRevisionOrObsolete) {
                // The two item texts are looked up by the STATUS_REVISION and STATUS_CANCEL names
                // on the status combo.
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”均为“%2$s”或“%3$s”。", "GenerateMroOrderValidator_8", "mmc-pmpd-opplugin"),
                        LocaleStringHelper.getDisplayName(customerJobcardStatusProp),
                        customerJobcardStatusProp.getItemByName(WorkPackageUtils.STATUS_REVISION),
                        customerJobcardStatusProp.getItemByName(WorkPackageUtils.STATUS_CANCEL)));
            }
        }
    }
}
