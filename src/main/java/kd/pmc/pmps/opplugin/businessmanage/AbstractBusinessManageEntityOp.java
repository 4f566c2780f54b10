/*
 * Loads the stored business-management record for the first entity of an operation, replaces one
 * of its entry collections with the submitted rows, saves it, and returns those rows in a map.
 * Subclasses call getCollection from their own transaction hook and pass the map to setData, which
 * then writes per-row changes with SQL. For the contract entry, the record's status and its
 * matching clue's status are also set to 8 before the save. The map carries "fid" unless the
 * record cannot be loaded. "col" is null when no rows remain, and "dbRoute" is set only when rows
 * were saved.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商机管理子表信息提交的抽象类
 */
public abstract class AbstractBusinessManageEntityOp extends AbstractOperationServicePlugIn {

    /**
     * 获取到对应的单据的方法
     *
     * @param e 动态实体对象
     * @param entityName 单据字段
     * @return 存有实体信息的map
     */
    public Map<String, Object> getCollection(BeginOperationTransactionArgs e, String entityName) {
        Map<String, Object> map = new HashMap<>();
        // Only the first entity of the operation is read; any further entities passed in the same
        // call are not looked at.
        DynamicObject object = e.getDataEntities()[0];
        DynamicObjectCollection col = (DynamicObjectCollection) object.get(entityName);
        // newCol is the same collection as col, so the rows removed below are removed from the
        // entity's own entry list.
        DynamicObjectCollection newCol = col;
        //相关团队时 去掉成员为空的行
        if (StringUtils.equals(entityName,"boteam")){
            Iterator<DynamicObject> iterator = newCol.iterator();
            while (iterator.hasNext()){
                DynamicObject dynamicObject = iterator.next();
                if (dynamicObject.getDynamicObject("memberid") == null){
                    // Removing through the iterator keeps the loop valid while the collection
                    // shrinks.
                    iterator.remove();
                }
            }
        }
        if (!newCol.isEmpty()){
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(object.get("fid"), "pmps_bismanage");
            if (Objects.isNull(obj)){
                // When the stored record cannot be loaded, the map is returned empty, without
                // "fid", and nothing is saved.
                return map;
            }
            for (DynamicObject entry : newCol) {
                // Each row is re-parented to the loaded record before the collection is assigned
                // to it.
                entry.setParent(obj);
            }
            obj.set(entityName,newCol);
            //合同时 修改主单据和对应线索的状态 和主单据一起提交
            if (StringUtils.equals(entityName,"contract")){
                obj.set("selfstatus", "8");
                // The clue is found by having the same bill number as the business record.
                QFilter filter = new QFilter("billno", "=", obj.getString("billno"));
                DynamicObject clue = BusinessDataServiceHelper.loadSingle("pmps_clue", "cluestatus", filter.toArray());
                if (clue != null){
                    clue.set("cluestatus", "8");
                    SaveServiceHelper.update(clue);
                }
            }
            //主表提交
            SaveServiceHelper.save(new DynamicObject[] {obj});
            //获取到主表dbRoute
            DBRoute dbRoute = DBRoute.of(obj.getDataEntityType().getDBRouteKey());
            map.put("col", newCol);
            map.put("dbRoute",dbRoute);
        } else {
            map.put("col", null);
        }
        //无论如何fid都存入map 为后面提供支持
        map.put("fid",object.get("fid"));
        return map;
    }


    /**
     * 商机管理子表的抽象方法 在方法中进行各自的过程操作
     * @param map 存有实体信息的map
     */
    public abstract void setData(Map<String, Object> map);

}
