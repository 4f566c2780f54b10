/*
 * On audit, groups each bill's entries flagged isnosetotail by their nosetotailtag value and
 * creates one new pmpd_nosetotail object per group for the bill's customer. Each object lists the
 * grouped entries in its own entry rows, and its id is written back into those entries' nosetotail
 * field. Grouping is done per bill, so the same tag on two bills yields two objects. All new
 * objects are collected and saved with one call at the end, inside the operation transaction.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 审核时按鼻对尾标识分组创建鼻对尾单据并关联到分录
 */
public class ApproachApplicationAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isnosetotail");
        fieldKeys.add("customer");
        fieldKeys.add("entryentity");
        fieldKeys.add("nosetotail");
        fieldKeys.add("nosetotailtag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 创建鼻对尾并关联到分录
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> noseList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            // Unflagged entries are left out, so they never receive a nosetotail reference; e.g.
            // flagged entries tagged A, A, B give two groups.
            Map<String, List<DynamicObject>> entryGroupMap =
                    entryCol.stream().filter(x -> x.getBoolean("isnosetotail")).collect(Collectors.groupingBy(x -> x.getString("nosetotailtag")));
            // 创建鼻对尾
            if (entryGroupMap != null && entryGroupMap.size() > 0) {
                for (Map.Entry<String, List<DynamicObject>> entryGroupEntry : entryGroupMap.entrySet()) {
                    // 组一个鼻对尾
                    String groupKey = entryGroupEntry.getKey();
                    List<DynamicObject> entryList = entryGroupEntry.getValue();

                    DynamicObject customer = dataEntity.getDynamicObject("customer");
                    DynamicObject noseToTail = BusinessDataServiceHelper.newDynamicObject("pmpd_nosetotail");
                    // 鼻对尾ID
                    long noseId = ID.genLongId();
                    noseToTail.set("id", noseId);
                    noseToTail.set("customer", customer.getPkValue());
                    // 编号
                    noseToTail.set("number", CodeRuleServiceHelper.getNumber("pmpd_nosetotail", noseToTail, ""));
                    // 状态
                    noseToTail.set("status", "A");
                    noseToTail.set("enable", "1");
                    noseToTail.set("creator", RequestContext.get().getCurrUserId());
                    noseToTail.set("createtime", new Date());
                    noseToTail.set("modifier", RequestContext.get().getCurrUserId());
                    noseToTail.set("modifytime", new Date());

                    DynamicObjectCollection entryEntity = noseToTail.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : entryList) {
                        // Each grouped entry becomes one row that points at that entry by primary
                        // key, with both interval day counts starting at 0.
                        DynamicObject entry = entryEntity.addNew();
                        entry.set("approach", dynamicObject.getPkValue());
                        entry.set("nextintervalday", 0);
                        entry.set("preintervalday", 0);
                    }
                    // 关联到分录
                    for (DynamicObject dynamicObject : entryCol) {
                        if (dynamicObject.getBoolean("isnosetotail") && StringUtils.equals(groupKey, dynamicObject.getString("nosetotailtag"))) {
                            dynamicObject.set("nosetotail", noseId);
                        }
                    }
                    noseList.add(noseToTail);
                }
            }
        }
        // Saves only when at least one group was created across all bills; the nosetotail values
        // of the source entries were set in memory above.
        if (!CollectionUtils.isEmpty(noseList)) {
            SaveServiceHelper.save(noseList.toArray(new DynamicObject[noseList.size()]));
        }
    }

}
