package kd.pmc.pmbd.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks of the project human-resource planning bill.
 */
public class ProjectHumanResourcePlanningUtil {

    private ProjectHumanResourcePlanningUtil() {
    }

    /** True when the user is the given user record. */
    public static boolean isAuthority(String userId, DynamicObject user) {
        return user != null && String.valueOf(user.getPkValue()).equals(userId);
    }

    /** True when the user is one of the users of a multi base data collection. */
    public static boolean isAuthority(String userId, DynamicObjectCollection users) {
        if (users == null) {
            return false;
        }
        for (DynamicObject user : users) {
            if (isAuthority(userId, user.getDynamicObject("fbasedataid"))) {
                return true;
            }
        }
        return false;
    }

    /** The role rows whose role administrators include the user. */
    public static List<DynamicObject> getIsRoleAdministrators(DynamicObjectCollection roleRows, String userId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject roleRow : roleRows) {
            if (isAuthority(userId, roleRow.getDynamicObjectCollection("roleadministrators"))) {
                rows.add(roleRow);
            }
        }
        return rows;
    }

    /**
     * Every person row of a role row must name its person. Gives {true: ""} when all do, else
     * {false: message naming the rows}.
     */
    public static Map<Boolean, String> checkSubentryEntity(DynamicObjectCollection roleRows) {
        StringBuilder msg = new StringBuilder();
        int i = 0;
        for (DynamicObject roleRow : roleRows) {
            i++;
            int j = 0;
            for (DynamicObject personRow : roleRow.getDynamicObjectCollection("subentryentity")) {
                j++;
                if (personRow.getDynamicObject("enterprisehmrespo") == null) {
                    msg.append(String.format(ResManager.loadKDString("角色第%1$s行的人员第%2$s行：请填写“人员”。",
                            "ProjectHumanResourcePlanningUtil_0", "mmc-pmbd-common", new Object[0]), i, j));
                }
            }
        }
        return msg.length() == 0 ? Collections.singletonMap(true, "") : Collections.singletonMap(false, msg.toString());
    }
}
