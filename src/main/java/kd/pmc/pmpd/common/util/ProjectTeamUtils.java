package kd.pmc.pmpd.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Copies project team members into the enterprise human-resource pool.
 */
public class ProjectTeamUtils {

    /** The enterprise human-resource pool: one record per person, with the teams the person joined. */
    private static final String ENTERPRISE_HM_RES_PO = "pmbd_enterprisehmrespo";

    private ProjectTeamUtils() {
    }

    /**
     * Adds a team row (meeting, team, role, join date) to the pool record of each added member; a
     * row the record already holds is not added again. Returns the pool records that changed.
     */
    public static List<DynamicObject> copyToEnterpriseHmResPo(Map<Long, List<Map<String, Object>>> productMap,
            Set<Long> userSet) {
        List<DynamicObject> changed = new ArrayList<>();
        if (userSet.isEmpty()) {
            return changed;
        }
        DynamicObject[] pools = BusinessDataServiceHelper.load(ENTERPRISE_HM_RES_PO,
                "id,entryentity.meetingid,entryentity.teamid,entryentity.role,entryentity.addteamdata",
                new QFilter("id", "in", userSet).toArray());
        Map<Long, DynamicObject> poolMap = new HashMap<>(pools.length);
        for (DynamicObject pool : pools) {
            poolMap.put(pool.getLong("id"), pool);
        }
        Set<DynamicObject> changedSet = new LinkedHashSet<>();
        for (List<Map<String, Object>> members : productMap.values()) {
            for (Map<String, Object> member : members) {
                DynamicObject pool = poolMap.get(member.get("enterprisehmrespo"));
                if (pool == null) {
                    continue;
                }
                DynamicObjectCollection rows = pool.getDynamicObjectCollection("entryentity");
                boolean exists = rows.stream().anyMatch(r -> Objects.equals(r.getLong("meetingid"), member.get("id"))
                        && Objects.equals(r.getLong("teamid"), member.get("entryentity.id"))
                        && Objects.equals(r.getString("role.id"), member.get("role")));
                if (exists) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("meetingid", member.get("id"));
                row.set("teamid", member.get("entryentity.id"));
                row.set("role", member.get("role"));
                row.set("addteamdata", member.get("addteamdata"));
                changedSet.add(pool);
            }
        }
        changed.addAll(changedSet);
        return changed;
    }

    /**
     * Splits the list into n consecutive parts whose sizes differ by at most one.
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size() / n;
        int remainder = source.size() % n;
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = start + size + (i < remainder ? 1 : 0);
            result.add(new ArrayList<>(source.subList(start, end)));
            start = end;
        }
        return result;
    }
}
