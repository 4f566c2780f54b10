// Stand-in of the application's (mmc/fmm) UpdateProjectService (not the real service): brings the projects of
// the given resource plans in line with the plans: equipment and planned start and end.
package kd.bos.stub.bizservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpdateProjectService {

    /** Each project of each plan gets the plan's equipment, approach time (start) and departure time (end). */
    public void updateProject(Set<?> resourcePlanIds) {
        DynamicObject[] plans = BusinessDataServiceHelper.load("pmpd_resourceplan",
                "overdevice,estiapproachtime,estideparttime,entry_project.projcet",
                new QFilter("id", "in", resourcePlanIds).toArray());
        List<DynamicObject> projects = new ArrayList<>();
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection("entry_project")) {
                DynamicObject project = row.getDynamicObject("projcet");
                if (project == null) {
                    continue;
                }
                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "pmpd_project",
                        "devices,planstartdate,planenddate");
                project.set("devices", plan.get("overdevice"));
                project.set("planstartdate", plan.get("estiapproachtime"));
                project.set("planenddate", plan.get("estideparttime"));
                projects.add(project);
            }
        }
        SaveServiceHelper.save(projects.toArray(new DynamicObject[0]));
    }
}
