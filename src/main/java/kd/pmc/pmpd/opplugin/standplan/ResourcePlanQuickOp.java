/*
 * After the operation transaction ends, gives each entity a bill number from the pmpd_resourceplan
 * code rule and a billType loaded from the bos_billtype record whose billformid is
 * pmpd_resourceplan, then updates each entity on its own.
 */
package kd.pmc.pmpd.opplugin.standplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源计划操作后设置单据类型
 */
public class ResourcePlanQuickOp extends AbstractOperationServicePlugIn {
    /**
     * One form id drives both the code rule and the bill-type lookup.
     */
    private static final String resourceplan_formid = "pmpd_resourceplan";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // Every data entity of the batch gets its number and bill type.
        for (DynamicObject resourcePlanQuick : dataEntities) {
            // The entity itself is passed to the code rule along with the form id, and the third
            // argument is null.
            resourcePlanQuick.set("billno", CodeRuleServiceHelper.getNumber(resourceplan_formid, resourcePlanQuick, null));
            QFilter qFilter = new QFilter("billformid", "=", resourceplan_formid);
            // The same query and load run again for every entity and return the same bill type
            // each time.
            DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[] {qFilter});
            resourcePlanQuick.set("billType", BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(billType.getLong("id")), "bos_billtype"));
            // An update call per entity persists the number and bill type after the main
            // transaction has ended.
            SaveServiceHelper.update(resourcePlanQuick);
        }
    }
}
