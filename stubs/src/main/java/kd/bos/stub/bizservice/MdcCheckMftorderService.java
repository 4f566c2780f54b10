// Stand-in of the inventory application's (scmc/im) MdcCheckMftorderService (not the real service): points the
// manufacture orders (pom_mftorder) of the given projects in the given organization at the warehouse kept for
// that project there (bd_warehouse).
package kd.bos.stub.bizservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MdcCheckMftorderService {

    /** Sets each order's requirement warehouse to its project's warehouse; orders of a project without one stay. */
    public void updateReqWarehouseInfo(Set<?> projectIds, long orgId) {
        QFilter[] filters = {new QFilter("project", "in", projectIds), new QFilter("org", "=", orgId)};
        Map<Long, Long> warehouses = new HashMap<>();
        for (DynamicObject warehouse : QueryServiceHelper.query("bd_warehouse", "id,project", filters)) {
            warehouses.putIfAbsent(warehouse.getLong("project"), warehouse.getLong("id"));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pom_mftorder", "project,reqwarehouse", filters);
        for (DynamicObject order : orders) {
            Long warehouse = warehouses.get(order.getLong("project.id"));
            if (warehouse != null) {
                order.set("reqwarehouse", warehouse);
            }
        }
        SaveServiceHelper.save(orders);
    }
}
