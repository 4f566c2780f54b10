package kd.pmc.pmpd.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Links between nose-to-tail groups ({@code pmpd_nosetotail}), the approach application rows and
 * the resource plans they group.
 */
public final class NoseToTailUtil {
    private static final String NOSE = "pmpd_nosetotail";
    private static final String PLAN = "pmpd_resourceplan";
    private static final String APPROACH = "pmpd_approachapply";

    private NoseToTailUtil() {
    }

    /** Puts the rows that still link an approach row or a plan first (keeping their order) and renumbers them. */
    public static void sortEntity(DynamicObjectCollection rows) {
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparing(r -> r.getLong("approach_id") == 0L && r.getLong("resourceplan_id") == 0L));
        rows.clear();
        rows.addAll(sorted);
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).set("seq", i + 1);
        }
    }

    /** Unlinks these resource plans from their nose-to-tail groups; 0 ids are ignored. */
    public static void clearPlanNoseId(List<Long> resourcePlanIds) {
        DynamicObject[] plans = loadPlans(resourcePlanIds);
        for (DynamicObject plan : plans) {
            plan.set("nosetotail", null);
            plan.set("isnosetotail", false);
        }
        if (plans.length > 0) {
            SaveServiceHelper.save(plans);
        }
    }

    /** Unlinks these approach application rows from their nose-to-tail groups; 0 ids are ignored. */
    public static void clearApprochNoseId(List<Long> approachEntryIds) {
        setApproachNose(new HashSet<>(approachEntryIds), null);
    }

    /** Links the approach application row to the nose-to-tail group; nothing for a 0 id. */
    public static void updateApprochNoseId(Long approachEntryId, Long noseToTailId) {
        Set<Long> ids = new HashSet<>();
        ids.add(approachEntryId);
        setApproachNose(ids, noseToTailId);
    }

    /** Links the plan to the nose-to-tail group and moves its planned dates by diffDays days; nothing for a 0 id. */
    public static void updatePlanNoseId(long resourcePlanId, long noseToTailId, int diffDays) {
        List<Long> ids = new ArrayList<>();
        ids.add(resourcePlanId);
        for (DynamicObject plan : loadPlans(ids)) {
            plan.set("nosetotail", noseToTailId);
            plan.set("isnosetotail", true);
            if (diffDays != 0) {
                shift(plan, "estiapproachtime", diffDays);
                shift(plan, "estideparttime", diffDays);
                for (DynamicObject row : plan.getDynamicObjectCollection("entry_repair")) {
                    shift(row, "sectionstarttime", diffDays);
                    shift(row, "sectionendtime", diffDays);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{plan});
        }
    }

    /** Calendar days from {@code from} to {@code to}; 0 when either is null. */
    public static int getDiffDay(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(),
                to.toInstant().atZone(zone).toLocalDate());
    }

    /**
     * After a plan was saved: finds its nose-to-tail group (its own link, or the group of the approach
     * row that carries its bill number), puts the plan on that row and links the plan. Returns the
     * group, or null when the plan is in none (published copies never are).
     */
    public static DynamicObject updateNoseBySavePlanNo(DynamicObject plan) {
        if ("1".equals(plan.getString("pulishstatus"))) {
            return null;
        }
        long planId = plan.getLong("id");
        long noseId = plan.getLong("nosetotail_id");
        long approachEntryId = 0L;
        DynamicObjectCollection approachRows = QueryServiceHelper.query(APPROACH, "entryentity.id,entryentity.nosetotail",
                new QFilter("entryentity.resourceplanno", "=", plan.getString("billno")).toArray());
        for (DynamicObject row : approachRows) {
            if (row.getLong(1) != 0L && (noseId == 0L || noseId == row.getLong(1))) {
                approachEntryId = row.getLong(0);
                noseId = row.getLong(1);
                break;
            }
        }
        if (noseId == 0L || !QueryServiceHelper.exists(NOSE, new QFilter[]{new QFilter("id", "=", noseId)})) {
            return null;
        }
        DynamicObject nose = BusinessDataServiceHelper.loadSingle(noseId, NOSE);
        for (DynamicObject row : nose.getDynamicObjectCollection("entryentity")) {
            if (approachEntryId != 0L && row.getLong("approach_id") == approachEntryId
                    && row.getLong("resourceplan_id") != planId) {
                row.set("resourceplan", planId);
                SaveServiceHelper.save(new DynamicObject[]{nose});
                nose = BusinessDataServiceHelper.loadSingle(noseId, NOSE);
                break;
            }
        }
        if (!plan.getBoolean("isnosetotail") || plan.getLong("nosetotail_id") != noseId) {
            updatePlanNoseId(planId, noseId, 0);
        }
        return nose;
    }

    private static DynamicObject[] loadPlans(List<Long> ids) {
        List<Object> pks = new ArrayList<>();
        for (Long id : ids) {
            if (id != null && id != 0L) {
                pks.add(id);
            }
        }
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pks.toArray(), MetadataServiceHelper.getDataEntityType(PLAN));
    }

    private static void setApproachNose(Set<Long> entryIds, Long noseToTailId) {
        entryIds.remove(null);
        entryIds.remove(0L);
        if (entryIds.isEmpty()) {
            return;
        }
        Set<Object> billIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(APPROACH, "id",
                new QFilter("entryentity.id", "in", entryIds).toArray())) {
            billIds.add(row.get(0));
        }
        if (billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(APPROACH));
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (entryIds.contains(row.getPkValue())) {
                    row.set("nosetotail", noseToTailId);
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static void shift(DynamicObject obj, String key, int days) {
        Date date = obj.getDate(key);
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, days);
            obj.set(key, calendar.getTime());
        }
    }
}
