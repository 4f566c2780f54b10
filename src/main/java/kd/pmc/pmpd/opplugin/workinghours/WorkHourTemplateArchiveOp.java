/*
 * Archives an industry/work-area hour template by saving two records in one call. The current
 * record moves to the next version in draft status, with its audit data cleared. A deep copy taken
 * beforehand keeps the old state under a version-suffixed number and points back to the current
 * record. Only the first entity of the operation is handled.
 */
package kd.pmc.pmpd.opplugin.workinghours;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;

/**
 * 行业/工作区域工时归档操作插件
 * 
 */
public class WorkHourTemplateArchiveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject dataEntity = e.getDataEntities()[0];
		IDataEntityType dt = dataEntity.getDataEntityType();
		// The copy is made before any field changes, so it keeps the old version, status, auditor
		// and audit time.
		DynamicObject newDataEntity = (DynamicObject) new CloneUtils(true, true).clone(dt, dataEntity);
		int oldVersion = dataEntity.getInt("version");
		dataEntity.set("version", oldVersion + 1);
		dataEntity.set("status", "D");
		dataEntity.set("auditor", null);
		dataEntity.set("audittime", null);
		// For example, number "WH01" at version 3 gives the current record version 4 and the copy
		// the number "WH01_3".
		String number = dataEntity.getString("number") + "_" + oldVersion;
		newDataEntity.set("number", number);
		newDataEntity.set("sourcebillid", dataEntity.getPkValue());
		newDataEntity.set("masterid", 0L);
		OperationResult result = SaveServiceHelper.saveOperate(dt.getName(), new DynamicObject[] { dataEntity, newDataEntity },
				OperateOption.create());
		// A failed save stored neither of them, so the archive fails with the save's messages.
		if (!result.isSuccess()) {
			operationResult.setSuccess(false);
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				// Every message is attached to the first valid entity, which matches the single
				// record this operation handles.
				operationResult.addErrorInfo(OperationHelper.buildSingleErrorInfo(e.getValidExtDataEntities().get(0), info.getMessage()));
			}
		}
	}
}
