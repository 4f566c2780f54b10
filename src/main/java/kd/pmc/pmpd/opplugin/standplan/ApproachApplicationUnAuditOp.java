/*
 * Runs when an approach application is unaudited. It loads the entry fields it needs and registers
 * a validator that blocks unauditing once a resource plan number exists on any entry row. Inside
 * the operation transaction, it unlinks each entry row from its pmpd_nosetotail record. It gathers
 * the linked record ids and the row ids, then clears the link on every row. It then loads those
 * records and blanks their matching entries. Finally it re-sorts each loaded record's entries,
 * clears the plan-side link through NoseToTailUtil, and saves the records.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.NoseToTailUtil;

public class ApproachApplicationUnAuditOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    List<String> fieldKeys = e.getFieldKeys();
    // The validator reads resourceplanno, and the transaction step reads entryentity and
    // nosetotail.
    fieldKeys.add("resourceplanno");
    fieldKeys.add("entryentity");
    fieldKeys.add("isnosetotail");
    fieldKeys.add("nosetotail");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new ApproachApplicationUnAuditValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // 清除资源计划与进场信息的首尾对照
    Set<Long> noseIds = new HashSet<>();
    // Holds entry row primary keys rather than bill ids, because they are matched later against
    // approach_id on the nosetotail entries.
    List<Long> unAuditIds = new ArrayList<>(e.getDataEntities().length);
    for (DynamicObject dataEntity : e.getDataEntities()) {
      DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
      for (DynamicObject dynamicObject : entryentity) {
        DynamicObject nose = dynamicObject.getDynamicObject("nosetotail");
        if (Objects.nonNull(nose)) {
          // Only rows that carry a link are recorded, and a Long primary key is assumed.
          unAuditIds.add((Long) dynamicObject.getPkValue());
          noseIds.add((Long) nose.getPkValue());
        }
        // Cleared on every row, whether or not it was linked.
        dynamicObject.set("nosetotail", null);
      }
    }
    // When no row was linked, nothing is loaded or saved.
    if (!CollectionUtils.isEmpty(noseIds)) {
      List<Long> resourcePlanIds = new ArrayList<>();
      MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pmpd_nosetotail");
      DynamicObject[] load = BusinessDataServiceHelper.load(
          noseIds.toArray(new Long[noseIds.size()]), entityType);
      for (DynamicObject dynamicObject : load) {
        DynamicObjectCollection orginEntity = dynamicObject.getDynamicObjectCollection(
            "entryentity");
        for (DynamicObject object : orginEntity) {
          long approachId = object.getLong("approach_id");
          // approachId is boxed to Long, so contains compares it with the recorded row keys by
          // value.
          if (unAuditIds.contains(approachId)) {
            resourcePlanIds.add(object.getLong("resourceplan_id"));
            object.set("resourceplan", null);
            object.set("approach", null);
          }
        }
        // Runs for each loaded record, even one where no entry matched.
        NoseToTailUtil.sortEntity(orginEntity);
      }
      NoseToTailUtil.clearPlanNoseId(resourcePlanIds);
      // Saved only after the plan links are cleared, so both changes belong to the same operation
      // transaction.
      SaveServiceHelper.save(load);
    }
  }
}
