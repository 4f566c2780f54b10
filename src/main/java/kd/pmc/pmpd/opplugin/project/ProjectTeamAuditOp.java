/*
 * Before the audit transaction opens, collects the team member rows whose memberstatus equals the
 * ADD enum value from every bill, keyed by bill id, along with one combined set of member ids.
 * ProjectTeamUtils.copyToEnterpriseHmResPo turns that map and set into objects to save. Those
 * objects are saved in batches whose count is sized so that about 5000 objects go into each batch.
 * Every field read in beforeExecuteOperationTransaction is requested in onPreparePropertys, so the
 * operation loads it before the getters run.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;
import kd.pmc.pmpd.common.util.ProjectTeamUtils;

/**
 *  项目团队成员审核
 */
public class ProjectTeamAuditOp extends AbstractOperationServicePlugIn {
    /**
     * 准备预加载数据字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // role, enterprisehmrespo, addteamdata and memberstatus are fields of the subentryentity
        // rows; each key listed here is read later in beforeExecuteOperationTransaction.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("enterprisehmrespo");
        e.getFieldKeys().add("addteamdata");
        e.getFieldKeys().add("memberstatus");
    }

    /**
     * 事务开启前，将新增状态的团队成员同步保存到人员资源
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Maps bill id to that bill's list of added-member detail maps, filled across all bills in
        // this operation.
        Map<Long, List<Map<String, Object>>> productMap = new HashMap<>(16);
        // Member ids from every bill go into one set, so a member added on several bills appears
        // only once.
        Set<Long> userSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            List<Map<String, Object>> productTeamDetailsList = new ArrayList<>(16);            //团队成员
            Long id = dynamicObject.getLong("id");
            DynamicObjectCollection teamDynamicObjectColl = (dynamicObject.getDynamicObjectCollection("entryentity"));
            for (DynamicObject teamObj : teamDynamicObjectColl) {
                DynamicObjectCollection teamUserRowsObjs = teamObj.getDynamicObjectCollection("subentryentity");
                for (DynamicObject teamUserRow : teamUserRowsObjs) {
                    // Only rows in the added state are collected; rows with any other memberstatus
                    // are skipped here.
                    if (ProjectTeamEnum.ADD.getValue().equals(teamUserRow.getString("memberstatus"))) {      //成员状态为：添加时，增量端对端记录
                        Map<String, Object> UsersDetailsMap = new HashMap<>(4);
                        UsersDetailsMap.put("id", id);        //立项会议id
                        UsersDetailsMap.put("entryentity.id", teamObj.getLong("id"));    //团队id
                        UsersDetailsMap.put("role", teamUserRow.getString("role.id"));
                        UsersDetailsMap.put("enterprisehmrespo", teamUserRow.getLong("enterprisehmrespo.id"));
                        UsersDetailsMap.put("addteamdata", teamUserRow.getDate("addteamdata"));
                        productTeamDetailsList.add(UsersDetailsMap);
                        userSet.add(teamUserRow.getLong("enterprisehmrespo.id"));
                    }
                }
            }
            // Each bill gets an entry even when it has no added members, so the map is empty only
            // when the operation carries no bills.
            productMap.put(id,productTeamDetailsList);
        }
        //更新操作
        if(!productMap.isEmpty()){
            List<DynamicObject> updateDynObjs = ProjectTeamUtils.copyToEnterpriseHmResPo(productMap,userSet);
            if(!updateDynObjs.isEmpty()) {
                // Ceiling of size/5000: e.g. 12001 objects gives 2 with a remainder, so 3 batches;
                // exactly 10000 gives 2.
                int averageNum = updateDynObjs.size() % 5000 == 0 ?
                        updateDynObjs.size() / 5000 : updateDynObjs.size() / 5000 + 1;
                // averageAssign receives the list and the batch count, and each returned list is
                // saved by its own save call below.
                List<List<DynamicObject>> averagelist = ProjectTeamUtils.averageAssign(updateDynObjs, averageNum);
                for (List<DynamicObject> list : averagelist) {
                    //分批保存
                    DynamicObject[] dynamicObjectarr = list.toArray(new DynamicObject[list.size()]);
                    SaveServiceHelper.save(dynamicObjectarr);
                }
            }
        }
    }
}
