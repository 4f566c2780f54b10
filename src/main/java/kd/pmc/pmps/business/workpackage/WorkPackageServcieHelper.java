package kd.pmc.pmps.business.workpackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Queries and status updates of customer work packages (pmpd_customer_workpkg) and their addition bills
 * (pmpd_customer_workpkg_add, field parent = the package id).
 */
public class WorkPackageServcieHelper {

    private static final String PACKAGE = "pmpd_customer_workpkg";
    private static final String ADD_BILL = "pmpd_customer_workpkg_add";

    /** The packages of these ids, whole, each once. */
    public static DynamicObject[] queryWorkPackages(List<Object> parentIds) {
        Set<Object> ids = new LinkedHashSet<>(parentIds);
        ids.remove(null);
        if (ids.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(PACKAGE));
    }

    // Touches the parent packages of the given addition bills: their billstatus becomes the status.
    public static void updateAllPackageStatus(List<Object> addBillIds, String status, String dbRouteKey) {
        if (addBillIds == null || addBillIds.isEmpty()) {
            return;
        }
        Set<Long> parents = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ADD_BILL, "parent", new QFilter[]{new QFilter("id", "in", addBillIds)})) {
            parents.add(row.getLong("parent"));
        }
        List<Object[]> params = new ArrayList<>();
        for (Long parent : parents) {
            params.add(new Object[]{status, parent});
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(PACKAGE);
        DB.executeBatch(DBRoute.of(dbRouteKey), "update " + type.getAlias() + " set fbillstatus = ? where fid = ?", params);
    }

    // Touches the addition bills' own rows of the entry whose package table is given: their [exe]pkgstatus becomes the status.
    public static void updateWorkPackageStatus(String entryTable, String dbRouteKey, Set<Long> addPkgIds, String status) {
        if (addPkgIds == null || addPkgIds.isEmpty()) {
            return;
        }
        EntryProp offer = (EntryProp) EntityMetadataCache.getDataEntityType(PACKAGE).getProperty("offerentry");
        boolean isOffer = offer.getDynamicCollectionItemPropertyType().getAlias().equalsIgnoreCase(entryTable);
        String statusField = isOffer ? "offerentry.pkgstatus" : "executeentry.exepkgstatus";
        DynamicObject[] bills = BusinessDataServiceHelper.load(ADD_BILL, statusField,
                new QFilter[]{new QFilter("id", "in", addPkgIds)});
        String[] path = statusField.split("\\.");
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(path[0])) {
                row.set(path[1], status);
            }
        }
        SaveServiceHelper.save(bills);
    }

    /** The number of unaudited addition bills of the package, other than selfId. */
    public static int queryUnAuditPackage(long parentId, long selfId) {
        return QueryServiceHelper.query(ADD_BILL, "id", new QFilter[]{new QFilter("parent", "=", parentId),
                new QFilter("id", "!=", selfId), new QFilter("billstatus", "!=", "C")}).size();
    }

    /**
     * Per package, "offer" / "execute": the row (parent, id) of its latest audited addition bill that has offer /
     * execute rows (the highest id); a slot is absent when there is none.
     */
    public static Map<Long, Map<String, DynamicObject>> queryLatestWorkPackage(List<Long> parentIds) {
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>();
        for (Long parentId : parentIds) {
            result.put(parentId, new HashMap<>());
        }
        String[][] slots = {{"offer", "offerentry"}, {"execute", "executeentry"}};
        for (String[] slot : slots) {
            QFilter[] filters = {new QFilter("parent", "in", parentIds), new QFilter("billstatus", "=", "C")};
            for (DynamicObject row : QueryServiceHelper.query(ADD_BILL, "parent, id, " + slot[1] + ".id", filters)) {
                if (row.getLong(2) == 0) {
                    continue;
                }
                Map<String, DynamicObject> latest = result.get(row.getLong("parent"));
                DynamicObject old = latest.get(slot[0]);
                if (old == null || old.getLong("id") < row.getLong("id")) {
                    latest.put(slot[0], row);
                }
            }
        }
        return result;
    }

    /** Per package, the number of addition bills pushed from it: all of them (flag) or only the unaudited ones. */
    public static Map<Long, Integer> countPushPkg(DBRoute route, List<Object> parentIds, boolean flag) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("parent", "in", parentIds));
        if (!flag) {
            filters.add(new QFilter("billstatus", "!=", "C"));
        }
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ADD_BILL, "parent", filters.toArray(new QFilter[0]))) {
            counts.merge(row.getLong("parent"), 1, Integer::sum);
        }
        return counts;
    }
}
