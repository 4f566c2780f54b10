/*
 * Handles the competitor entry of a business record. The base class saves the submitted rows with
 * the record. setData then writes each row's four text fields to t_pmps_competeinfo by entry id
 * and deletes rows whose four fields are all blank. When no rows remain, or every row is blank,
 * the record's competitorinfo entry is cleared and saved instead. All SQL runs through the
 * database route returned by the base class.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商机管理的竞争对手信息操作插件
 */
public class CompetitorOperateServiceOp extends AbstractBusinessManageEntityOp {

    /**
     * 在事务开启时修改子表值
     * @param e 动态实体对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The operation key is used as the entry name, so this operation's key selects the entry
        // that the base class replaces.
        setData(super.getCollection(e, e.getOperationKey()));
    }

    /**
     * 方法名 setData
     * 参数 map 单据数据
     * 描述：更新竞争对手信息 全部为空的行删除 没有可更新的行时清空主单据的竞争对手信息
     */
    @Override
    public void setData(Map<String, Object> map) {
        if (null == map.get("col")){
            // A null "col" means the base class found no rows, so the entry is emptied through the
            // record rather than by SQL.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(map.get("fid"), "pmps_bismanage");
            obj.getDynamicObjectCollection("competitorinfo").clear();
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }else {
            DynamicObjectCollection col = (DynamicObjectCollection) map.get("col");
            //获取到dbroute
            DBRoute dbRoute = (DBRoute) map.get("dbRoute");
            //sql语言
            String sql = "update t_pmps_competeinfo  set frivalname=?,fescale=?,fpcategory=?,fdifanalysis=? where fentryid=?";
            String delSQl = "delete t_pmps_competeinfo where fentryid=?";
            List<Object[]> objs = new ArrayList<>(col.size());
            List<Object[]> delobjs = new ArrayList<>(col.size());
            for (int i = 0; i < col.size(); i++){
                DynamicObject dynamicObject = col.get(i);
                String rivalname = dynamicObject.getString("rivalname");
                String escale = dynamicObject.getString("escale");
                String pcategory = dynamicObject.getString("pcategory");
                String difanalysis = dynamicObject.getString("difanalysis");
                if (StringUtils.isBlank(rivalname) && StringUtils.isBlank(escale) && StringUtils.isBlank(pcategory) && StringUtils.isBlank(difanalysis)){
                    //如果全部是空的 那么不更新数据库 将此id添加进删除的批处理中
                    delobjs.add(new Object[] {dynamicObject.get(0)});
                } else {
                    // Values follow the order of the placeholders in sql, ending with the entry
                    // id.
                    objs.add(new Object[] {rivalname, escale, pcategory, difanalysis, dynamicObject.get(0)});
                }
            }
            // When every row was blank the entry is cleared through the record, and the delete
            // batch below still runs for those ids.
            if (objs.isEmpty()){
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(map.get("fid"), "pmps_bismanage");
                obj.getDynamicObjectCollection("competitorinfo").clear();
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }else {
                DB.executeBatch(dbRoute, sql, objs);
            }
            if (!delobjs.isEmpty()){
                // Deletes run after the updates and use the same route.
                DB.executeBatch(dbRoute, delSQl, delobjs);
            }
        }
    }
}
