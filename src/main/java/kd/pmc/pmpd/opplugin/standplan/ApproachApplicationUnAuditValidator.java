/*
 * Stops an approach application from being unaudited when any entry row has a non-blank resource
 * plan number, adding one error per such row.
 */
package kd.pmc.pmpd.opplugin.standplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ApproachApplicationUnAuditValidator extends AbstractValidator {

  @Override
  public void validate() {
    for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
      int entryEntitySize = entryEntity.size();
      for (int i = 0; i < entryEntitySize; i++) {
        DynamicObject dynamicObject = entryEntity.get(i);
        String resoucePlanNo = dynamicObject.getString("resourceplanno");
        // Null, empty or whitespace-only numbers pass.
        if (StringUtils.isNotBlank(resoucePlanNo)) {
          // i + 1 turns the zero-based index into the row number the user sees, so index 0 is
          // reported as row 1.
          this.addErrorMessage(extendedDataEntity, String.format(
              ResManager.loadKDString("“进场信息”第%d行, 已生成检修主资源计划数据。",
                  "ApproachApplicationUnAuditValidator_1", "mmc-pmpd-opplugin",
                  new Object[0]), i + 1));
        }
      }
    }
  }
}
