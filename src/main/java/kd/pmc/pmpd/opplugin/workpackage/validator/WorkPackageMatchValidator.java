/*
 * Checks each work pack before job card matching: its datastatus must be open, at least one entry
 * must have a status that checkCustomerWorkCardStatus rejects, and none of those rows may already
 * carry a work order number. Property objects are resolved once from the sub entity type and read
 * with getValueFast for every bill and row.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 工卡匹配操作校验器
 */
public class WorkPackageMatchValidator extends AbstractValidator {

    @Override
    public void validate() {
        MainEntityType mainEntityType = this.validateContext.getSubEntityType();
        IDataEntityProperty jobNoProp = mainEntityType.findProperty("jobno");
        ComboProp datastatusProp = (ComboProp) mainEntityType.findProperty("datastatus");
        ComboProp customerJobcardstatusProp = (ComboProp) mainEntityType.findProperty("customer_jobcardstatus");
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // When the sub entity type has no datastatus property the status check is skipped; the
            // entry checks still run.
            if (datastatusProp != null) {
                String datastatusValue = ObjectConverterWrapper.getString(datastatusProp.getValueFast(dataEntity));
                // Comparing from the literal means a null or blank status also fails.
                if (!"open".equals(datastatusValue)) {
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("只有“%1$s”的数据才允许%2$s。", "WorkPackageMatchValidator_2", "mmc-pmpd-opplugin"), datastatusProp.getItemByName("open"), getOperationName()));
                }
            }
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // 是否存在工单号不为空的标识(默认不存在, 存在则为true)
            boolean hasWorkOrder = false;
            // 是否都是修订或作废的数据标识(默认都是, 存在不是则为false)
            boolean onlyRevisionOrCancel = true;
            // No entries keep onlyRevisionOrCancel true, so an empty pack gets the
            // all-revised-or-cancelled message.
            for (DynamicObject dataRow : entryEntity) {
                String status = ObjectConverterWrapper.getString(customerJobcardstatusProp.getValueFast(dataRow));
                // 不是已修订和已作废状态的数据
                if (!WorkPackageUtils.checkCustomerWorkCardStatus(status)) {
                    onlyRevisionOrCancel = false;
                    // 工单号不为空则表示已生成工单
                    if (StringUtils.isNotBlank(ObjectConverterWrapper.getString(jobNoProp.getValueFast(dataRow)))) {
                        // Only rows with a rejected status count; a work order number on a row
                        // whose status is accepted is ignored.
                        hasWorkOrder = true;
                    }
                }
            }
            // 客户工卡状态均为已修订或已作废
            if (onlyRevisionOrCancel) {
                // When this message is reported the work-order message is not; hasWorkOrder is
                // then false anyway, because only rows that clear onlyRevisionOrCancel can set it.
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”均为“%2$s”或“%3$s”。", "WorkPackageMatchValidator_1", "mmc-pmpd-opplugin"),
                        LocaleStringHelper.getDisplayName(customerJobcardstatusProp),
                        customerJobcardstatusProp.getItemByName(WorkPackageUtils.STATUS_REVISION),
                        customerJobcardstatusProp.getItemByName(WorkPackageUtils.STATUS_CANCEL)));
            } else if (hasWorkOrder) {
                // 已生成工单，不能进行工卡匹配。
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("已生成工单，不能进行工卡匹配。", "WorkPackageMatchValidator_0", "mmc-pmpd-opplugin"), LocaleStringHelper.getPropertyDisplayName(mainEntityType, "entryentity")));
            }
        }
    }
}
