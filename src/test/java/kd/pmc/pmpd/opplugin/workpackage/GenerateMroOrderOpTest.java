/*
 * Checks the generatemroorder operation on execute work packages, with fixtures loaded through
 * JobCardData before each test and read back through JobCardData and QueryServiceHelper. Work
 * orders are looked up in pom_mroorder by bill number. orderId returns 0 when no order exists,
 * which is also the jobid of a row without one. The tests cover numbering and order creation in
 * the sequence given by sortedids, refusal of a whole call, and a refused order whose row keeps
 * its number and reason.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import static kd.pmc.pmpd.opplugin.workpackage.JobCardData.WP1;
import static kd.pmc.pmpd.opplugin.workpackage.JobCardData.WP2;
import static kd.pmc.pmpd.opplugin.workpackage.JobCardData.WP3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class GenerateMroOrderOpTest {
    @BeforeEach
    void setUp() {
        JobCardData.load();
    }

    private static DynamicObject pack(long id) {
        return JobCardData.load("pmpd_exec_workpack", id);
    }

    private static long orderId(String billNo) {
        DynamicObject order = QueryServiceHelper.queryOne("pom_mroorder", "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        return order == null ? 0L : order.getLong("id");
    }

    @Test
    void numbersRowsInSortedOrderAndCreatesOrders() {
        // sortedids lists WP3 before WP2, so WP3's row takes the first sequence and WP2's rows
        // follow, even though the ids array names WP2 first.
        OperationResult result = JobCardData.run("generatemroorder", "pmpd_exec_workpack", new Object[]{WP2, WP3},
                "sortedids", "[" + WP3 + "," + WP2 + "]");
        assertTrue(result.isSuccess(), JobCardData.errors(result));
        DynamicObject wp3 = pack(WP3);
        DynamicObject row31 = wp3.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("P0100011", row31.getString("jobno"));
        assertEquals(1, row31.getInt("sequencenumber"));
        assertEquals(orderId("P0100011"), row31.getLong("jobid"));
        // WP3 has one order at sequence 1, so its range starts and ends at 0001.
        assertEquals("0001-0001", wp3.getString("workorder_range"));
        assertEquals("D", wp3.getString("billstatus"));
        assertEquals("printed", wp3.getString("datastatus"));

        DynamicObject wp2 = pack(WP2);
        DynamicObjectCollection rows = wp2.getDynamicObjectCollection("entryentity");
        assertEquals("P0100022", rows.get(0).getString("jobno"));
        assertEquals("P0100013", rows.get(1).getString("jobno"));
        // Row 1 of WP2 gets a job number but no order and sequence 0. It is therefore left out of
        // the count: the range spans sequences 2 and 3, and workorder_size is 2.
        assertEquals(0L, rows.get(1).getLong("jobid"));
        assertEquals(0, rows.get(1).getInt("sequencenumber"));
        assertEquals("P0100033", rows.get(2).getString("jobno"));
        assertEquals(3, rows.get(2).getInt("sequencenumber"));
        assertEquals(orderId("P0100033"), rows.get(2).getLong("jobid"));
        assertEquals("0002-0003", wp2.getString("workorder_range"));
        assertEquals(2, wp2.getInt("workorder_size"));
        // Entry row 3000000023 of WP2 gets a pagination selector record with the same job number
        // and two entry rows.
        DynamicObject pages = QueryServiceHelper.queryOne("pmpd_pagination_selector", "id, jobno",
                new QFilter[]{new QFilter("workpackentryid", "=", 3000000023L)});
        assertEquals("P0100033", pages.getString("jobno"));
        assertEquals(2, JobCardData.load("pmpd_pagination_selector", pages.getLong("id")).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void refusesPackagesNotInPrepareOrWithoutCards() {
        // WP1 is refused with a message naming Prepare and row 1. WP3 is left unnumbered and no
        // orders are created, so one bad package stops the whole call.
        OperationResult result = JobCardData.run("generatemroorder", "pmpd_exec_workpack", new Object[]{WP1, WP3});
        assertFalse(result.isSuccess());
        String errors = JobCardData.errors(result);
        assertTrue(errors.contains("Prepare") && errors.contains("第1行"), errors);
        assertEquals("", pack(WP3).getDynamicObjectCollection("entryentity").get(0).getString("jobno"));
        // A null filter queries every order.
        assertEquals(0, QueryServiceHelper.query("pom_mroorder", "id", null).size());
    }

    @Test
    void refusedOrderKeepsNumberAndReason() {
        // A route 7005 for card C-500 R2 with enable 0 makes order creation fail for WP3's row.
        Host.loadData("{\"mpdm_mrocardroute\": [{\"id\": 7005, \"cardnum\": \"C-500\", \"cardversion\": \"R2\", \"status\": \"C\", \"enable\": \"0\"}]}");
        OperationResult result = JobCardData.run("generatemroorder", "pmpd_exec_workpack", new Object[]{WP3});
        assertFalse(result.isSuccess());
        assertTrue(JobCardData.errors(result).contains("存在异常"), JobCardData.errors(result));
        DynamicObject wp3 = pack(WP3);
        DynamicObject row = wp3.getDynamicObjectCollection("entryentity").get(0);
        // The row keeps its job number, has jobid 0 and an errmsg naming route 7005, while the
        // pack stays in prepare.
        assertEquals("P0100011", row.getString("jobno"));
        assertEquals(0L, row.getLong("jobid"));
        assertTrue(row.getString("errmsg").contains("7005"));
        assertEquals("prepare", wp3.getString("datastatus"));
    }
}
