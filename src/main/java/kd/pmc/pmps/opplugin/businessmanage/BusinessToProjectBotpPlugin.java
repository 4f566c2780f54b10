/*
 * After field mapping in a push to a project, sets each target entity's relatbill field to the
 * business-management record whose id is the first grouping value of its source rows.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 下推项目 字段映射之后 将源商机赋值给目标单的相关单据字段
 */
public class BusinessToProjectBotpPlugin extends AbstractConvertPlugIn  {

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        if (entities == null || entities.length == 0) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dyn = entity.getDataEntity();

            SourceRowsGroupKey sourceRowsGroupKey = (SourceRowsGroupKey) entity.getValue("SourceRowsGroupKey");
            // The first field value of the source grouping key is taken as the record's id, and
            // one load is made per target entity.
            DynamicObject business= BusinessDataServiceHelper.loadSingle(sourceRowsGroupKey.getFldValues()[0], "pmps_bismanage");

            dyn.set("relatbill", business);
        }
    }

}
