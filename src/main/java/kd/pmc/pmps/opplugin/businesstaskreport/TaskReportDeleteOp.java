/*
 * After task reports are deleted, subtracts each deleted report's percentage from its task's
 * stored percentage. It then adjusts each task's perform status and saves all affected tasks in
 * one update call. Task ids are collected without duplicates so that each task is loaded once, and
 * deductions from several deleted reports on the same task accumulate on that single loaded
 * object.
 */
package kd.pmc.pmps.opplugin.businesstaskreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskReportDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The percentage and task reference of the deleted reports are needed in
        // endOperationTransaction.
        e.getFieldKeys().add("percentage");
        e.getFieldKeys().add("actualstartdate");
        e.getFieldKeys().add("actualenddate");
        e.getFieldKeys().add("businesstask");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> taskPkIdList = new ArrayList<>();
        for (DynamicObject object : dataEntities){
            Long taskPkId = object.getLong("businesstask.id");
            if(!taskPkIdList.contains(taskPkId)){
                taskPkIdList.add(taskPkId);
            }
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pmps_businesstask");
        DynamicObject[] loads = BusinessDataServiceHelper.load(taskPkIdList.toArray(), entityType);
        // 从任务进度中扣除被删除汇报的百分比
        for (DynamicObject object : dataEntities){
            for(DynamicObject load : loads){
                if (object.getLong("businesstask.id") == (Long)load.getPkValue()){
                    // Example: a task at 70 with one deleted report of 30 drops to 40, and
                    // deleting reports of 30 and 20 from it leaves 20.
                    int sumPercentage = load.getInt("percentage") - object.getInt("percentage");
                    load.set("percentage",sumPercentage);
                }
            }
        }
        for (DynamicObject object : loads){
            // A task left at exactly 0 gets status 1 with its actual dates cleared, and one at 1
            // to 99 gets status 2. A task at 100 or outside 0 to 100 keeps its current status.
            if (object.getInt("percentage") == 0){
                object.set("performstatus",1);
                object.set("actualstartdate",null);
                object.set("actualenddate",null);
            }else if (object.getInt("percentage") > 0 && object.getInt("percentage") < 100){
                object.set("performstatus",2);
            }
        }
        SaveServiceHelper.update(loads);
    }
}
