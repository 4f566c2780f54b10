/*
 * Before a delete runs, each bill whose resplan points to a resource plan has that plan's planroom
 * cleared. The plan is loaded with only its planroom field and then written back with an update.
 */
package kd.pmc.pmpd.opplugin.standplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修复模型删除服务端操作插件
 */
public class PlanRoomDeleteOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // resplan must be loaded so that getLong can read the referenced plan id.
    e.getFieldKeys().add("resplan");
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    DynamicObject[] objs = e.getDataEntities();
    for (DynamicObject obj : objs) {

      long resplan = obj.getLong("resplan");
      // A value of 0 means the bill references no resource plan, and such bills are skipped.
      if (0 != resplan) {
        DynamicObject resourceplan = BusinessDataServiceHelper.loadSingle(resplan, "pmpd_resourceplan", "planroom");
        resourceplan.set("planroom", null);
        SaveServiceHelper.update(resourceplan);
      }
    }
  }
}
