/*
 * Handles the cancelestimate and uncancelestimate operations on resource plans after the
 * transaction body. isestimate becomes false or true on the bills in the operation and on every
 * other pmpd_resourceplan bill that shares one of their bill numbers. Both groups are then updated
 * separately. Any other operation key changes nothing but still issues both updates.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.opplugin.standplan.validator.ResourcePlanCancelValidator;

public class ResourcePlanCancelEstmateOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("isestimate");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new ResourcePlanCancelValidator());
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {

    //资源计划编码可能存在重复的场景，仅更新在数据包&当前单据号下匹配的数据
    DynamicObject[] dataEntities = e.getDataEntities();
    // Worked example: if the operation holds id 10 with billno A and the query returns ids 10 and
    // 11 for A, then remandbills is [11].
    Set<Long> ids = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toSet());
    Set<String> billnos = Arrays.stream(dataEntities).map(d -> d.getString("billno")).collect(Collectors.toSet());
    // Only id and isestimate are loaded, so the extra bills carry just those two fields.
    DynamicObject[] bills = BusinessDataServiceHelper.load("pmpd_resourceplan", "id,isestimate", new QFilter("billno","in",billnos).toArray());
    // Bills already in the operation are excluded, so no row is written twice.
    List<DynamicObject> remandbills = Arrays.stream(bills).filter(bill -> !ids.contains(bill.getLong("id"))).collect(Collectors.toList());

    String operationKey = e.getOperationKey();
    for (DynamicObject data : dataEntities) {
      if (StringUtils.equals(operationKey, "uncancelestimate")) {
        data.set("isestimate", true);
      }
      if (StringUtils.equals(operationKey, "cancelestimate")) {
        data.set("isestimate", false);
      }
    }
    SaveServiceHelper.update(dataEntities);

    //更新匹配条件的单条数据
    for (DynamicObject rbill : remandbills) {
      if (StringUtils.equals(operationKey, "uncancelestimate")) {
        rbill.set("isestimate", true);
      }
      if (StringUtils.equals(operationKey, "cancelestimate")) {
        rbill.set("isestimate", false);
      }
    }
    // When no other bill shares a number, this passes an empty array.
    SaveServiceHelper.update(remandbills.toArray(new DynamicObject[remandbills.size()]));
  }
}
