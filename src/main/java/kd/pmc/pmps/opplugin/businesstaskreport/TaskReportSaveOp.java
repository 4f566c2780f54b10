/*
 * On save, registers TaskReportSaveVal, then recomputes each referenced task from the report data
 * in endOperationTransaction. For every report that has a task, it copies the report's actual
 * start and end dates onto the task. It then sums the percentage of all stored reports for that
 * task, sets perform status 3 at exactly 100 and 2 otherwise, and saves the task. Loading and
 * saving happen once per report, so several reports on the same task in one save load and update
 * that task repeatedly.
 */
package kd.pmc.pmps.opplugin.businesstaskreport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.opplugin.businesstaskreport.validator.TaskReportSaveVal;

public class TaskReportSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaskReportSaveVal());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The percentage and actual dates must be present on the report entities handed to
        // endOperationTransaction.
        e.getFieldKeys().add("percentage");
        e.getFieldKeys().add("actualstartdate");
        e.getFieldKeys().add("actualenddate");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // Each saved report supplies its task and the actual dates copied onto it.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDynamicObject("businesstask");
            // A report without a task, which the validator lets pass, has no task to update.
            if (dynamicObject == null) {
                continue;
            }
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "pmps_businesstask");
            loadSingle.set("actualstartdate",dataEntity.getDate("actualstartdate"));
            loadSingle.set("actualenddate",dataEntity.getDate("actualenddate"));
            // 汇总该任务下所有汇报的百分比
            QFilter filters = new QFilter("businesstask", "=", dynamicObject.getPkValue());
            DynamicObjectCollection query = QueryServiceHelper.query("pmps_businesstaskreport", "percentage",filters.toArray());
            int sumPercentage = 0;
            for(DynamicObject obj : query){
                // Column 0 is the only selected column, percentage.
                sumPercentage += obj.getInt(0);
            }
            loadSingle.set("percentage",sumPercentage);
            // Example: reports of 40 and 60 sum to 100 and set status 3. Reports of 40 and 50 sum
            // to 90 and set status 2, and so does any sum above 100.
            if (sumPercentage == 100){
                loadSingle.set("performstatus",3);
            }else {
                loadSingle.set("performstatus",2);
            }
            SaveServiceHelper.update(loadSingle);
        }
    }
}
