/*
 * Handles the team entry of a business record. The base class drops rows with no member and saves
 * the rest with the record. setData then writes each row's member and department ids to
 * t_pmps_boteam and its position text to t_pmps_boteam_l, both keyed by entry id. Nothing is
 * written when the base class returns no rows. The other lifecycle hooks are overridden with empty
 * bodies, so the base plug-in's versions of them do not run.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * 商机管理的相关团队的插件 在事务中对子表值进行更新
 */
public class TeamOperateServiceOp extends AbstractBusinessManageEntityOp {

    /**
     * 在事务开启时修改子表值
     * @param e 动态实体对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The operation key is passed as the entry name, and for "boteam" the base class removes
        // rows that have no member.
        setData(super.getCollection(e, e.getOperationKey()));
    }


    /**
     * 通过传来的参数，更新相关团队
     * boteam（dptid (部门)、memberid (“成员”)）
     * boteam_l（position(岗位)）
     * @param map 实体数据集合
     */
    @Override
    public void setData(Map<String, Object> map) {
        //判断是否有数据
        if (map.isEmpty()){
            return;
        }
        DynamicObjectCollection col = (DynamicObjectCollection) map.get("col");
        if (col == null){
            // A null collection means no rows remained after the member check; the base class
            // saved nothing and no SQL runs here.
            return;
        }
        //获取到dbroute
        DBRoute dbRoute = (DBRoute) map.get("dbRoute");
        //sql语言
        String sql = "update t_pmps_boteam  set fmemberid=?,fdptid=? where fentryid=?";
        String sql_l = "update t_pmps_boteam_l  set fposition=? where fentryid=?";
        List<Object[]> objs = new ArrayList<>(col.size());
        List<Object[]> objs_l = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++){
            DynamicObject dynamicObject = col.get(i);
            DynamicObject o = dynamicObject.getDynamicObject("memberid");
            // Rows without a member are skipped, so neither table receives a row for them.
            if (o != null){
                // Property 0 of the member and department objects is taken as their id.
                Long mid = (Long) o.get(0);
                Long dptid = (Long) dynamicObject.getDynamicObject("dptid").get(0);
                OrmLocaleValue ov = (OrmLocaleValue) dynamicObject.get("position");
                // Only the text returned by getLocaleValue is written to the language table.
                String position = ov.getLocaleValue();
                //成员字段
                objs.add(new Object[] {mid, dptid, dynamicObject.get(0)});
                //多语言字段
                objs_l.add(new Object[] {position, dynamicObject.get(0)});
            }
        }
        //直接批量更新子表
        DB.executeBatch(dbRoute, sql, objs);
        // The language table is updated after the main table, with one row for each row written
        // above.
        DB.executeBatch(dbRoute, sql_l, objs_l);
    }

/*--------------------------以下为空实现的重写方法----------------------------*/

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
