/*
 * Handles the contract entry of a business record. The base class saves the submitted rows with
 * the record and sets the record and its clue to status 8. setData then writes each row's contract
 * number, sign date, customer id, amount and project number to t_pmps_contract by entry id in one
 * batch. When no rows remain, the record's contract entry is cleared and saved instead.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商机管理的相关合同信息操作插件
 */
public class ContractOperateServiceOp extends AbstractBusinessManageEntityOp {

    /**
     * 在事务开启时修改子表值
     * @param e 动态实体对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The operation key doubles as the entry name, and the base class sets the statuses only
        // when it equals "contract".
        setData(super.getCollection(e, e.getOperationKey()));
    }

    /**
     * 方法名 setData
     * 参数 map 单据数据
     * 描述：更新合同信息 没有合同数据时清空主单据的合同信息
     */
    @Override
    public void setData(Map<String, Object> map) {
        if (null == map.get("col")){
            // A null "col" means no rows were submitted, so the whole contract entry is emptied on
            // the stored record.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(map.get("fid"), "pmps_bismanage");
            obj.getDynamicObjectCollection("contract").clear();
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }else {
            DynamicObjectCollection col = (DynamicObjectCollection) map.get("col");
            //获取到dbroute
            DBRoute dbRoute = (DBRoute) map.get("dbRoute");
            List<Object[]> objs = new ArrayList<>(col.size());
            //sql语言
            String sql = "update t_pmps_contract  set fcontractnumber=?,fsigndate=?,fsigncustomerid=?,fsignamount=?,fprojectno=? where fentryid=?";
            boolean isNeedSave = false;
            // Rows before the first filled field are skipped. After that, every row is written with
            // its own values. An empty field is written empty: row 1 has contract number "C1" and
            // row 2 has only an amount of 500; row 2 is written with no number and 500.
            String contractnumber;
            Date signdate;
            long signcustomerid;
            BigDecimal signamount;
            String projectno;
            for (int i = 0; i < col.size(); i++){
                DynamicObject dynamicObject = col.get(i);
                contractnumber = "";
                signdate = null;
                // 0 is written for a customer or an amount the row does not set.
                signcustomerid = 0L;
                signamount = BigDecimal.ZERO;
                projectno = "";
                // A contract number made only of spaces does not count as filled and is written as
                // an empty string.
                if (StringUtils.isNotBlank(dynamicObject.get("contractnumber"))){
                    contractnumber = dynamicObject.getString("contractnumber");
                    isNeedSave = true;
                }
                if (Objects.nonNull(dynamicObject.get("signdate"))){
                    signdate = dynamicObject.getDate("signdate");
                    isNeedSave = true;
                }
                if (Objects.nonNull(dynamicObject.get("signcustomerid"))){
                    DynamicObject sobj = dynamicObject.getDynamicObject("signcustomerid");
                    // The customer id is read as property 0 of the referenced customer object.
                    signcustomerid = sobj.getLong(0);
                    isNeedSave = true;
                }
                if (Objects.nonNull(dynamicObject.get("signamount"))){
                    signamount = dynamicObject.getBigDecimal("signamount");
                    isNeedSave = true;
                }
                // projectno is tested for null, not for blank, so an empty string still counts as
                // filled and marks the row for writing.
                if (Objects.nonNull(dynamicObject.get("projectno"))){
                    projectno = dynamicObject.getString("projectno");
                    isNeedSave = true;
                }
                if (isNeedSave){
                    // Index 0 of the row is its entry id, bound to fentryid; the other values
                    // follow the placeholder order of sql.
                    objs.add(new Object[] {contractnumber, signdate, signcustomerid, signamount, projectno, dynamicObject.get(0)});
                }
            }
            DB.executeBatch(dbRoute, sql, objs);
        }
    }
}
