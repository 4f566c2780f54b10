// Stand-in of the MRO application's (mmc/pom) MroOrderDeleteService: deletes the MRO work orders
// (pom_mroorder) it is given from the in-memory store.
package kd.bos.stub.bizservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class MroOrderDeleteService {

    /**
     * Deletes the work orders with these ids. All or nothing: when one of them is not in the store,
     * nothing is deleted and the answer gives the reason and the missing ids.
     *
     * @return {success: Boolean, reason: String, reasondetail: String}
     */
    public Map<String, Object> delete(Collection<?> orderIds) {
        Set<Long> missing = new HashSet<>();
        for (Object id : orderIds) {
            missing.add(((Number) id).longValue());
        }
        QFilter[] filters = {new QFilter("id", "in", new ArrayList<>(missing))};
        for (DynamicObject order : QueryServiceHelper.query("pom_mroorder", "id", filters)) {
            missing.remove(order.getLong("id"));
        }
        Map<String, Object> result = new HashMap<>(4);
        if (!missing.isEmpty()) {
            List<Long> sorted = new ArrayList<>(missing);
            sorted.sort(null);
            result.put("success", Boolean.FALSE);
            result.put("reason", "work orders not found");
            result.put("reasondetail", sorted.toString());
            return result;
        }
        if (!orderIds.isEmpty()) {
            DeleteServiceHelper.delete("pom_mroorder", filters);
        }
        result.put("success", Boolean.TRUE);
        return result;
    }
}
