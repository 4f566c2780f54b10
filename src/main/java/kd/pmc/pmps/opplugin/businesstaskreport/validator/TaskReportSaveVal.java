package kd.pmc.pmps.opplugin.businesstaskreport.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskReportSaveVal extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Each report of the batch is checked; the shares of earlier reports of the same task in
		// the batch count as well.
		Map<Object, Integer> batchPercentage = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			DynamicObject businesstask = billObj.getDynamicObject("businesstask");
			// A report with no business task passes without a check.
			if(Objects.isNull(businesstask)){
				continue;
			}
			// The task is reloaded to read its stored completion percentage.
			DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(businesstask.getPkValue(),"pmps_businesstask");
			final QFilter qfilter = new QFilter("businesstask", "=",businesstask.getPkValue());
			//计算当前合计
			int sumPercentage=taskObj.getInt("percentage")+billObj.getInt("percentage");
			// A stored report is already in the task's percentage, so a re-save takes its old share off.
			DynamicObject saved = QueryServiceHelper.queryOne("pmps_businesstaskreport", "percentage", new QFilter[]{qfilter, new QFilter("id", "=", billObj.getPkValue())});
			if (saved != null) {
				sumPercentage -= saved.getInt("percentage");
			}
			int share = sumPercentage - taskObj.getInt("percentage");
			sumPercentage += batchPercentage.getOrDefault(businesstask.getPkValue(), 0);
			// Exactly 100 passes; a task at 70 plus a report of 40 gives 110 and is rejected.
			if(sumPercentage>100){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("商机任务完成百分比超出100%，请修改当前汇报单完成百分比。", "TaskReportSaveVal_0", "mmc-pmpd-opplugin",
				new Object[0]));
			} else {
				batchPercentage.merge(businesstask.getPkValue(), share, Integer::sum);
			}
		}
	}


}
