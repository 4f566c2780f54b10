/*
 * Validates submit, audit and unaudit of hour estimate bills, choosing its check from the
 * operation key. Bills flagged as generated from a template change are blocked, unless a submit or
 * audit carries the "fromReport" option set by the template report audit. Unaudit always blocks
 * those bills, and it also blocks any bill that a template report row lists as its previous
 * estimate bill.
 */
package kd.pmc.pmpd.opplugin.workinghours.validator;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * @Description 提交、审核、反审核校验：模板变更生成的数据
 */
public class WorkHourEsimateBillGenericValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Any key other than "unaudit", including submit and audit, takes the submit/audit path.
        boolean isUnAudit = "unaudit".equals(this.getOperateKey());
        if (isUnAudit) {
            this.validate4UnAuditOperation();
        } else {
            this.validate4SubmitOrAuditOperation();
        }
    }

    private void validate4SubmitOrAuditOperation() {
        RefObject<String> refObject = new RefObject();
        // Only the presence of the variable matters; its value is read into refObject but not
        // used.
        boolean fromReport = getOption().tryGetVariableValue("fromReport",refObject);
        if (!fromReport){
            String operationName = this.getOperationName();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                boolean isFromTemplate = dataEntity.getDataEntity().getBoolean("isfromtemplate");
                if (isFromTemplate) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("模板变更生成的数据不允许%s。", "WorkHourEsimateBillGenericValidator_0", "mmc-pmpd-opplugin", new Object[0]), operationName));
                }
            }
        }
    }

    private void validate4UnAuditOperation() {
        String operationName = this.getOperationName();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Maps each primary key to its entity for bills that pass the template check, so that
        // query hits can be turned back into entities.
        Map<Object, ExtendedDataEntity> id2DataEntity = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean isFromTemplate = dataEntity.getDataEntity().getBoolean("isfromtemplate");
            if (isFromTemplate) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("模板变更生成的数据不允许%s。", "WorkHourEsimateBillGenericValidator_0", "mmc-pmpd-opplugin", new Object[0]), operationName));
            } else {
                id2DataEntity.put(dataEntity.getBillPkId(), dataEntity);
            }
        }
        String selectFields = "resourceplan_entryentity.pre_estimatedbillid";

        String property = "resourceplan_entryentity.pre_estimatedbillid";
        // The filter is only on the previous bill id, so report rows are matched whatever the
        // report's status.
        QFilter[] filters = new QFilter[]{new QFilter(property, "in", id2DataEntity.keySet())};
        try (DataSet dataSet = ORM.create().queryDataSet(getClass().getSimpleName(), "pmpd_template_report", selectFields, filters)) {
            // When no report row is linked, every remaining bill passes.
            if (dataSet.isEmpty()){
                return;
            }
            // Only the bills whose ids are returned stay in the map; each of them gets the error
            // below.
            Set<Object> linkedIds = new HashSet<>();
            for (Row row : dataSet) {
                linkedIds.add(row.get(0));
            }
            id2DataEntity.keySet().retainAll(linkedIds);
        }
        // Each bill left in the map after the retain gets one message that includes the operation
        // name.
        for (Map.Entry<Object, ExtendedDataEntity> entry : id2DataEntity.entrySet()) {
            this.addErrorMessage(entry.getValue(), String.format(ResManager.loadKDString("%s失败，该估算单已关联模板影响报告。", "WorkHourEsimateBillGenericValidator_1", "mmc-pmpd-opplugin", new Object[0]), operationName));
        }
    }
}
