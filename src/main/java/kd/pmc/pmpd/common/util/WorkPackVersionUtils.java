package kd.pmc.pmpd.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Keeps the rows of the work package version reports (pmpd_workpack_versionrpt, one row per work
 * package entry, keyed by workpackentryid) in step with the work package entries.
 */
public final class WorkPackVersionUtils {

    private static final DBRoute ROUTE = DBRoute.of("pmc");

    private static final String UPDATE_CUSTOMER_WORK_CARD =
            "UPDATE t_pmpd_versionrpt_detail SET fcustomer_jobcardno = ?, fcustomer_jobcardversion = ? WHERE fworkpackentryid = ?";

    private static final String UPDATE_WORK_CARD =
            "UPDATE t_pmpd_versionrpt_detail SET fjobcardid = ? WHERE fworkpackentryid = ?";

    private static final String UPDATE_WORK_ORDER =
            "UPDATE t_pmpd_versionrpt_detail SET fworkorderid = ?, fprocessresult = ? WHERE fworkpackentryid = ?";

    private WorkPackVersionUtils() {
    }

    /** Rows [customer card number, customer card version, work package entry id]. */
    public static void update4CustomerWorkCard(List<Object[]> rows) {
        execute(UPDATE_CUSTOMER_WORK_CARD, rows);
    }

    /** Rows [job card id, work package entry id]. */
    public static void update4WorkCard(List<Object[]> rows) {
        execute(UPDATE_WORK_CARD, rows);
    }

    /** The work orders of these entries were deleted: the rows lose work order and result. */
    public static void update4CancelWorkOrder(Set<Long> workPackEntryIds) {
        List<Object[]> rows = new ArrayList<>(workPackEntryIds.size());
        for (Long entryId : workPackEntryIds) {
            rows.add(new Object[]{0L, "", entryId});
        }
        execute(UPDATE_WORK_ORDER, rows);
    }

    /** Entry id -> (work order id, processing result) of the work orders just created. */
    public static void update4CreateWorkOrder(Map<Long, Tuple<Long, LocaleString>> entryId2JobIdAndResult) {
        List<Object[]> rows = new ArrayList<>(entryId2JobIdAndResult.size());
        for (Map.Entry<Long, Tuple<Long, LocaleString>> entry : entryId2JobIdAndResult.entrySet()) {
            LocaleString result = entry.getValue().item2;
            rows.add(new Object[]{entry.getValue().item1, result == null ? "" : result.getLocaleValue(), entry.getKey()});
        }
        execute(UPDATE_WORK_ORDER, rows);
    }

    private static void execute(String sql, List<Object[]> rows) {
        if (rows != null && !rows.isEmpty()) {
            DB.executeBatch(ROUTE, sql, rows);
        }
    }
}
