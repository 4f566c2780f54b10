// Stand-in of the other application's service bd/mpdm IMrTypeConfigModelService (not the real service):
// it answers from the maintenance-model records (mpdm_maintenancemodel) in the store.
package kd.bos.stub.bizservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MrTypeConfigModelService {

    private static final String[] LEVEL_KEYS = {"modelone", "modeltwo", "modelthree"};

    /** The parents of a maintenance model by level: "modelone" (L1), "modeltwo" (L2); empty if none. */
    public Map<String, Long> getParentTypeById(long modelId) {
        Map<String, Long> parents = new HashMap<>(4);
        DynamicObject model = QueryServiceHelper.queryOne("mpdm_maintenancemodel", "id,parent,level",
                new QFilter("id", "=", modelId).toArray());
        while (model != null && model.getLong("parent") != 0) {
            model = QueryServiceHelper.queryOne("mpdm_maintenancemodel", "id,parent,level",
                    new QFilter("id", "=", model.getLong("parent")).toArray());
            if (model != null && model.getInt("level") >= 1 && model.getInt("level") <= LEVEL_KEYS.length) {
                parents.put(LEVEL_KEYS[model.getInt("level") - 1], model.getLong("id"));
            }
        }
        return parents;
    }
}
