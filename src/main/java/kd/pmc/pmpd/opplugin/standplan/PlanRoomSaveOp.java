/*
 * Registers PlanRoomSaveValidator for the save operation. Before the transaction, for each bill
 * that has a resplan, it clears the bill's projects and writes the bill's planroom onto that
 * resource plan. The plan is not loaded. Instead, a bare object is built from the id and then
 * updated.
 */
package kd.pmc.pmpd.opplugin.standplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.opplugin.standplan.validator.PlanRoomSaveValidator;

/**
 * 资源计划保存服务端操作插件
 */
public class PlanRoomSaveOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // resplan, planroom and projects are read or written in beforeExecuteOperationTransaction.
    e.getFieldKeys().add("resplan");
    e.getFieldKeys().add("planroom");
    e.getFieldKeys().add("resplannum");

    e.getFieldKeys().add("projects");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new PlanRoomSaveValidator());
  }

  /**
   * Copies each bill's planroom onto its resource plan, if it has one, inside the save transaction.
   */
  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    DynamicObject[] objs = e.getDataEntities();
    for (DynamicObject obj : objs) {
      long resplan = obj.getLong("resplan");
      if (0 != resplan) {
        // projects is cleared only on bills that reference a plan, and other bills keep their
        // value.
        obj.set("projects",null);
      } else {
        // A bill without a resource plan has no plan to update.
        continue;
      }
      DynamicObject planRoom = obj.getDynamicObject("planroom");
      // The object carries only the id resplan and the planroom set next, so no other plan field
      // is read first.
      DynamicObject resourceplan = new DynamicObject(EntityMetadataCache.getDataEntityType("pmpd_resourceplan"),resplan);
      resourceplan.set("planroom",planRoom);
      SaveServiceHelper.update(resourceplan);
    }
  }
}
