/*
 * Validates plan room occupancy bills (the entity given by getEntityKey) on save. Every bill must
 * name a resource plan or at least one project. For bills not yet stored, it also rejects three
 * cases: the first project already has an occupancy bill; a published version-0 resource plan
 * containing that project already has one; or the named resource plan has a project that already
 * has one. A first pass collects ids so that each of these lookups runs once for the whole batch.
 * The helpers return null for empty input or no matches, so the second pass tests for null before
 * it reads them.
 */
package kd.pmc.pmpd.opplugin.standplan.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanRoomSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] entities = getDataEntities();
        Set<Long> projectPks = new HashSet<>(entities.length);
        Set<Long> resPlanPks = new HashSet<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject obj = entity.getDataEntity();
            long resplan = obj.getLong("resplan");
            DynamicObjectCollection projects = obj.getDynamicObjectCollection("projects");
            // The occupancy checks run only when getFromDatabase is false, i.e. for bills not yet
            // stored.
            boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                if (resplan == 0L && !projects.isEmpty()) {
                    // Only the first project row is checked, and only when no resource plan is
                    // given.
                    DynamicObject pro = projects.get(0).getDynamicObject("fbasedataid");
                    Long projectPK = pro.getLong("id");
                    projectPks.add(projectPK);
                }
                if (resplan != 0L) {
                    resPlanPks.add(resplan);
                }
            }
        }
        // Each helper is called even when its input set is empty; it then returns null without
        // querying.
        Set<Long> hasProjects = queryProjectPlanRoom(projectPks);
        Set<Long> resPlanProjects = queryProjectResourcePlanRoom(projectPks);
        Set<Long> hasResPlanPlanRoomProjects = queryResPlanProjectPlanRoom(resPlanPks);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject obj = entity.getDataEntity();
            long resplan = obj.getLong("resplan");
            DynamicObjectCollection projects = obj.getDynamicObjectCollection("projects");
            // This required-field check applies to every bill, stored or not.
            if (resplan == 0L && projects.isEmpty()) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“检修主资源计划编码”或“项目”。",
                        "ResourcePlanSaveValidator_0", "mmc-pmpd-opplugin", new Object[0]));
            }

            boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                if (resplan == 0L && !projects.isEmpty()) {
                    DynamicObject pro = projects.get(0).getDynamicObject("fbasedataid");
                    Long projectPK = pro.getLong("id");
                    // hasProjects holds the project ids that already appear on an occupancy bill.
                    if (hasProjects != null && hasProjects.contains(projectPK)) {
                        addErrorMessage(entity, String
                                .format(ResManager.loadKDString("项目：%s 存在计划室占用单。", "ResourcePlanSaveValidator_1",
                                        "mmc-pmpd-opplugin", new Object[0]),
                                        pro.getString("number")));
                    }
                    // resPlanProjects holds the project ids whose published resource plans already
                    // have an occupancy bill.
                    if (resPlanProjects != null && resPlanProjects.contains(projectPK)) {
                        addErrorMessage(entity, String.format(ResManager
                                .loadKDString("项目：%s 关联的检修主资源计划存在计划室占用单。",
                                        "ResourcePlanSaveValidator_2", "mmc-pmpd-opplugin",
                                        new Object[0]),
                                pro.getString("number")));
                    }
                }
                if (resplan != 0 && hasResPlanPlanRoomProjects != null
                        && hasResPlanPlanRoomProjects.contains(resplan)) {
                    addErrorMessage(entity,
                            String.format(
                                    ResManager.loadKDString("检修主资源计划：%s 下的项目存在计划室占用单。",
                                            "ResourcePlanSaveValidator_3",
                                            "mmc-pmpd-opplugin", new Object[0]),
                                    obj.getString("resplannum")));
                }
            }
        }
    }

    /**
     * Maps project ids to the given resource plans, then returns the plan ids that own a project
     * already on an occupancy bill. Example: plan 10 with projects 7 and 8 and plan 11 with
     * project 7 give {7:{10,11}, 8:{10}}; an occupancy bill on project 7 returns {10,11}.
     */
    private Set<Long> queryResPlanProjectPlanRoom(Set<Long> resPlanPks) {
        if (resPlanPks.isEmpty()) {
            return null;
        }
        QFilter qFilter = new QFilter("id", "in", resPlanPks);
        DynamicObjectCollection resourcePlans = QueryServiceHelper.query("pmpd_resourceplan",
                "id,entry_project.projcet", qFilter.toArray());
        if (resourcePlans.isEmpty()) {
            return null;
        }
        // Rows with no project are dropped. The map goes from project id to its plan ids.
        Map<Object, Set<Long>> resourcePlanPks = resourcePlans.stream().filter(i -> i.getLong(1) != 0L)
                .collect(Collectors.groupingBy(i -> i.get(1), Collectors.mapping(i -> i.getLong(0), Collectors.toSet())));
        if(resourcePlanPks.isEmpty()){
            return null;
        }
        // Every matching occupancy bill counts, including the one being saved if it is already
        // stored.
        qFilter = new QFilter("projects.fbasedataid", "in", resourcePlanPks.keySet());
        DynamicObjectCollection planRooms = QueryServiceHelper.query(getEntityKey(), "projects.fbasedataid",
                qFilter.toArray());
        Set<Long> hasResPlanPks = new HashSet<>(planRooms.size());
        for (DynamicObject planRoom : planRooms) {
            // The keys come from raw get calls on both queries, so the lookup relies on both
            // returning the project id as the same type.
            Set<Long> resPlanPk = resourcePlanPks.get(planRoom.get(0));
            if (resPlanPk != null) {
                hasResPlanPks.addAll(resPlanPk);
            }
        }
        return hasResPlanPks;
    }

    /**
     * Returns the ids of the given projects that appear in the projects field of any occupancy
     * bill.
     */
    public Set<Long> queryProjectPlanRoom(Set<Long> projectPKs) {
        if (projectPKs.isEmpty()) {
            return null;
        }
        QFilter qFilter = new QFilter("projects.fbasedataid", "in", projectPKs);
        DynamicObjectCollection planRooms = QueryServiceHelper.query(getEntityKey(), "projects.fbasedataid",
                qFilter.toArray());
        return planRooms.stream().map(i -> i.getLong(0)).collect(Collectors.toSet());
    }

    /**
     * Looks only at resource plans with version 0 and pulishstatus "1" that contain a given
     * project. It returns those project ids whose plan is named as resplan on an occupancy bill.
     */
    public Set<Long> queryProjectResourcePlanRoom(Set<Long> projectPKs) {
        if (projectPKs.isEmpty()) {
            return null;
        }
        QFilter qFilter = new QFilter("entry_project.projcet", "in", projectPKs);
        qFilter.and("version", "=", 0L);
        qFilter.and("pulishstatus", "=", "1");
        DynamicObjectCollection resourcePlans = QueryServiceHelper.query("pmpd_resourceplan",
                "id,entry_project.projcet", qFilter.toArray());
        if (resourcePlans.isEmpty()) {
            return null;
        }
        // The grouping runs the opposite way from queryResPlanProjectPlanRoom: plan id to project
        // ids. Example: plan 10 containing projects 7 and 8 gives {10:{7,8}}, and an occupancy
        // bill on plan 10 marks both 7 and 8.
        Map<Object, Set<Long>> resourcePlanPks = resourcePlans.stream()
                .collect(Collectors.groupingBy(i -> i.get(0), Collectors.mapping(i -> i.getLong(1), Collectors.toSet())));
        qFilter = new QFilter("resplan", "in", resourcePlanPks.keySet());
        DynamicObjectCollection planRooms = QueryServiceHelper.query(getEntityKey(), "resplan", qFilter.toArray());
        Set<Long> hasProjectPks = new HashSet<>(planRooms.size());
        for (DynamicObject planRoom : planRooms) {
            Set<Long> project = resourcePlanPks.get(planRoom.get(0));
            if (project != null) {
                hasProjectPks.addAll(project);
            }
        }
        return hasProjectPks;
    }

}
