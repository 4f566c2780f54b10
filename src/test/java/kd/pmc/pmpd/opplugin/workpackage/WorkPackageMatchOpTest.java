/*
 * Tests the matchjobcard operation, which fills the job card of each work package row and keeps
 * difference reports for rows it cannot match cleanly. Each test starts from the example job-card
 * data via JobCardData.load and runs the operation on package ids through JobCardData.run. It then
 * reads rows back with card, and the current, non-history reports with reports. Report types are
 * wrapped in commas, such as ",multi," or ",defect,".
 */
package kd.pmc.pmpd.opplugin.workpackage;

import static kd.pmc.pmpd.opplugin.workpackage.JobCardData.WP1;
import static kd.pmc.pmpd.opplugin.workpackage.JobCardData.WP2;
import static kd.pmc.pmpd.opplugin.workpackage.JobCardData.WP4;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Host;

class WorkPackageMatchOpTest {
    @BeforeEach
    void setUp() {
        JobCardData.load();
    }

    private static long card(long packageId, int row) {
        // Reloads the package from the store and reads the card of one row of its first entry; the
        // tests read 0 as no card filled.
        return JobCardData.load("pmpd_exec_workpack", packageId).getDynamicObjectCollection("entryentity").get(row).getLong("jobcard_id");
    }

    /** Current reports of a package: customer card number -> type. */
    private static Map<String, String> reports(long packageId) {
        Map<String, String> types = new TreeMap<>();
        // Only reports whose ishistory is '0' count; the filter value is the char '0'.
        for (DynamicObject row : QueryServiceHelper.query("pmpd_difference_report", "customer_jobcardno, differencetype",
                new QFilter[]{new QFilter("workpackageid", "=", packageId), new QFilter("ishistory", "=", '0')})) {
            // Reports are keyed by customer card number, so a second report for the same number
            // overwrites the first in the map.
            types.put(row.getString(0), row.getString(1));
        }
        return types;
    }

    @Test
    void matchFillsCardsWritesReportsAndUsesEachPackagesSelection() {
        // WP1 and WP4 run in one call; each package must use its own saved selection.
        OperationResult result = JobCardData.run("matchjobcard", "pmpd_exec_workpack", new Object[]{WP1, WP4});
        assertTrue(result.isSuccess(), JobCardData.errors(result));
        // Rows 0 and 2 of WP1 get cards 7001 and 7003, row 1 stays without one, and row 0 of WP4
        // gets 7004.
        assertEquals(7001L, card(WP1, 0));
        assertEquals(0L, card(WP1, 1));
        assertEquals(7003L, card(WP1, 2));
        assertEquals(7004L, card(WP4, 0));
        // WP1 ends with three current reports and WP4 with none. Earlier reports 9001 and 9003 are
        // kept as history, while 9002 is deleted.
        assertEquals(Map.of("C-200", ",nopagehours,", "C-400", ",defect,", "C-500", ",inconformity,"), reports(WP1));
        assertEquals(Map.of(), reports(WP4));
        assertTrue(JobCardData.load("pmpd_difference_report", 9001L).getBoolean("ishistory"));
        assertTrue(JobCardData.load("pmpd_difference_report", 9003L).getBoolean("ishistory"));
        assertNull(JobCardData.load("pmpd_difference_report", 9002L));
        // Version report 9101 records the matched cards in the sub-rows of its first entry: 7001,
        // then 7003.
        DynamicObjectCollection versionRows = JobCardData.load("pmpd_workpack_versionrpt", 9101L)
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(7001L, versionRows.get(0).getLong("jobcard_id"));
        assertEquals(7003L, versionRows.get(1).getLong("jobcard_id"));
    }

    @Test
    void savedSelectionListingTwoRowsReachesBoth() {
        // Replaces WP4 with two rows for the same card C-300 R1, plus a ",multi," report 9003.
        // That report lists both rows and marks candidate 7004 as selected, so both rows must
        // receive 7004.
        Host.loadData("{\"pmpd_exec_workpack\": [{\"id\": 3000000004, \"name\": \"WP-4\", \"supplement\": \"0\", \"manageid\": 8001,"
                + " \"project\": 5001, \"billstatus\": \"A\", \"datastatus\": \"open\", \"entryentity\": ["
                + "{\"id\": 3000000041, \"customer_jobcardno\": \"C-300\", \"customer_jobcardversion\": \"R1\", \"customer_jobcardstatus\": \"new\"},"
                + "{\"id\": 3000000042, \"customer_jobcardno\": \"C-300\", \"customer_jobcardversion\": \"R1\", \"customer_jobcardstatus\": \"new\"}]}],"
                + " \"pmpd_difference_report\": [{\"id\": 9003, \"workpackageid\": 3000000004, \"customer_jobcardno\": \"C-300\","
                + " \"customer_jobcardversion\": \"R1\", \"differencetype\": \",multi,\", \"entryentity\": [{\"jobcard\": 7003},"
                + " {\"jobcard\": 7004, \"isselect\": true}], \"entry_workpack\": [{\"workpackentryid\": 3000000041}, {\"workpackentryid\": 3000000042}]}]}");
        assertTrue(JobCardData.run("matchjobcard", "pmpd_exec_workpack", new Object[]{WP4}).isSuccess());
        assertEquals(7004L, card(WP4, 0));
        assertEquals(7004L, card(WP4, 1));
    }

    @Test
    void severalCardsWithoutSelectionGiveMultiReportReplacedOnRerun() {
        // Removes report 9001 before the run, leaving WP1 without that saved report.
        DeleteServiceHelper.delete("pmpd_difference_report", new QFilter[]{new QFilter("id", "=", 9001L)});
        JobCardData.run("matchjobcard", "pmpd_exec_workpack", new Object[]{WP1});
        assertEquals(",multi,", reports(WP1).get("C-300"));
        // Card C-300 then gets a ",multi," report while row 2 stays unmatched. That report lists
        // two candidate cards and points at row 3000000013.
        assertEquals(0L, card(WP1, 2));
        DynamicObject multi = QueryServiceHelper.queryOne("pmpd_difference_report", "id", new QFilter[]{
                new QFilter("workpackageid", "=", WP1), new QFilter("differencetype", "=", ",multi,")});
        DynamicObject report = JobCardData.load("pmpd_difference_report", multi.getLong("id"));
        assertEquals(2, report.getDynamicObjectCollection("entryentity").size());
        assertEquals(3000000013L, report.getDynamicObjectCollection("entry_workpack").get(0).getLong("workpackentryid"));

        // The rerun deletes the earlier ",multi," report rather than keeping it. WP1 then has four
        // current reports and four reports in all, so none is left as history.
        JobCardData.run("matchjobcard", "pmpd_exec_workpack", new Object[]{WP1});
        assertNull(JobCardData.load("pmpd_difference_report", multi.getLong("id")));
        assertEquals(4, reports(WP1).size());
        assertEquals(4, QueryServiceHelper.query("pmpd_difference_report", "id",
                new QFilter[]{new QFilter("workpackageid", "=", WP1)}).size());
    }

    @Test
    void contractPackageGetsCardHours() {
        assertTrue(JobCardData.run("matchjobcard", "pmpd_contract_workpack", new Object[]{3000000005L}).isSuccess());
        DynamicObject row = JobCardData.load("pmpd_contract_workpack", 3000000005L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(7001L, row.getLong("jobcard_id"));
        // compareTo is used because BigDecimal.equals would tell 2 from 2.00.
        assertEquals(0, row.getBigDecimal("workcardhours").compareTo(new java.math.BigDecimal(2)));
    }

    @Test
    void onlyOpenPackagesAreMatched() {
        // WP2 is refused with a message mentioning Open, and no current report is written for it.
        OperationResult result = JobCardData.run("matchjobcard", "pmpd_exec_workpack", new Object[]{WP2});
        assertFalse(result.isSuccess());
        assertTrue(JobCardData.errors(result).contains("Open"), JobCardData.errors(result));
        assertEquals(Map.of(), reports(WP2));
    }
}
