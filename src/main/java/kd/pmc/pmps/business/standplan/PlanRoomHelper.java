package kd.pmc.pmps.business.standplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helper of the plan-room occupancy bill.
 */
public class PlanRoomHelper {

    private PlanRoomHelper() {
    }

    /**
     * Sets the bill's occupied resource to the resource of its plan room (none without a plan room).
     */
    public static void setPlanRoomResource(DynamicObject planRoomBill) {
        DynamicObject planRoom = planRoomBill.getDynamicObject("planroom");
        Object resource = null;
        if (planRoom != null) {
            DynamicObject room = BusinessDataServiceHelper.loadSingle(planRoom.getPkValue(), "mpdm_planroom", "resource");
            resource = room == null ? null : room.get("resource");
        }
        planRoomBill.set("resource", resource);
    }
}
