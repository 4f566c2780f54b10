/*
 * Converts resource plans into plan-room bills. It adds the source field projcet to the conversion
 * query. Then, for each target, it rebuilds the projects list from the project ids of every source
 * row. It takes the plan room from the work center when none was mapped, and finally lets
 * PlanRoomHelper set the room's resources. The field added before the query is what lets
 * getFldProperties return the projcet property during afterConvert.
 */
package kd.pmc.pmpd.opplugin.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.pmc.pmps.business.standplan.PlanRoomHelper;

public class ResourcePlanToPlanRoomConvertPugin extends AbstractConvertPlugIn {

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // This key must match the one looked up in getFldProperties below.
        e.addSrcField("projcet");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 获取操作结束后的单据数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 根据标识获取目标单据数据包
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        //实体数据包为空，则不执行
        if (entitys == null) {
            return;
        }
        Map<String, DynamicProperty>propertyMap = e.getFldProperties();
        DynamicProperty pro = propertyMap.get("projcet");
        // 遍历实体数据包
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dynamicObject = entity.getDataEntity();
            //清空数据
            DynamicObjectCollection projects = dynamicObject.getDynamicObjectCollection("projects");
            // Clearing first leaves only the projects of this target's convert sources, whatever
            // the mapping put there.
            projects.clear();

            List<DynamicObject> sources = (List<DynamicObject>) entity.getValue("ConvertSource");
            if (sources != null && !sources.isEmpty()) {
                for (DynamicObject source : sources) {
                    long projectId = source.getLong(pro);
                    // A zero id means the source has no project, so it adds nothing. The same id
                    // from several sources adds a row each time.
                    if (projectId != 0) {
                        projects.addNew().set("fbasedataid_id", projectId);
                    }
                }
            }
            DynamicObject workcenter = dynamicObject.getDynamicObject("workcenter");
            // A plan room that was already mapped is kept; the work center's room only fills an
            // empty one.
            if (dynamicObject.get("planroom") == null && workcenter != null) {
                dynamicObject.set("planroom", workcenter.get("planroom"));
            }
            // Called after the projects and plan room are set, so the helper receives the bill
            // with its final room.
            PlanRoomHelper.setPlanRoomResource(dynamicObject);
        }

    }

}
