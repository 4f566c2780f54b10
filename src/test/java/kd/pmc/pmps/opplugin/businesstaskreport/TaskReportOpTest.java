/*
 * Tests how saving and deleting task reports update a business task's percentage and perform
 * status, read by task as "percentage/performstatus". Reports are saved through form and deleted
 * through op on pmps_businesstaskreport. Every check reloads the task, so the totals come from
 * what the operation stored.
 */
package kd.pmc.pmps.opplugin.businesstaskreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.pmc.pmps.PmpsTestBase;

/** Task 5001 stands at 60 from reports 5101 (40) and 5102 (20). */
class TaskReportOpTest extends PmpsTestBase {
    private static String task() {
        return task(5001);
    }

    private static String task(long id) {
        DynamicObject task = load("pmps_businesstask", id);
        return task.getInt("percentage") + "/" + task.getString("performstatus");
    }

    @Test
    void saveSumsTheReports() {
        assertTrue(form("pmps_businesstaskreport", "save", "[{\"businesstask\": 5001, \"percentage\": 40,"
                + " \"actualstartdate\": \"2026-03-01 00:00:00\", \"actualenddate\": \"2026-03-20 00:00:00\"}]").isSuccess());
        // The new 40 brings 5001 from 60 to 100, and performstatus becomes 3.
        assertEquals("100/3", task());
        // %tF prints yyyy-MM-dd, so only the day of the task's actual end date, taken from the
        // report, is compared.
        assertEquals("2026-03-20", String.format("%tF", load("pmps_businesstask", 5001).getDate("actualenddate")));
    }

    @Test
    void overHundredRefusedAndResaveCountedOnce() {
        // 60 + 41 = 101 is over 100, so the save fails and the task stays 60/2.
        assertFalse(form("pmps_businesstaskreport", "save", "[{\"businesstask\": 5001, \"percentage\": 41}]").isSuccess());
        assertEquals("60/2", task());
        // Resaving 5101 with 80 replaces its old 40: 80 + 20 = 100, not 140.
        assertTrue(form("pmps_businesstaskreport", "save", "[{\"id\": 5101, \"percentage\": 80}]").isSuccess());
        assertEquals("100/3", task());
    }

    @Test
    void batchSaveChecksAndSumsEachReportsTask() {
        Host.loadData("{\"pmps_businesstask\": [{\"id\": 5002, \"billno\": \"TK-2\", \"billstatus\": \"A\", \"percentage\": 0, \"performstatus\": \"1\"}]}");
        // Task 5002 is stored at 0. The batch adds 30 to 5002, 40 and then 10 to 5001, and one
        // report with no task.
        OperationResult result = form("pmps_businesstaskreport", "save", "[{\"businesstask\": 5002, \"percentage\": 30},"
                + " {\"businesstask\": 5001, \"percentage\": 40}, {\"businesstask\": 5001, \"percentage\": 10}, {\"percentage\": 5}]");
        // Three of four succeed. 5001 ends at 100, which is 60 + 40, so its 10 is the refused one
        // (60 + 40 + 10 = 110). The report with no task is therefore saved.
        assertEquals(3, result.getSuccessPkIds().size());
        assertTrue(firstError(result).contains("超出100%"), firstError(result));
        assertEquals("30/2", task(5002));
        assertEquals("100/3", task());
    }

    @Test
    void deleteTakesTheReportsOff() {
        assertTrue(op("pmps_businesstaskreport", "delete", 5102L).isSuccess());
        // Deleting 5102 leaves 40 at status 2; deleting 5101 as well leaves 0 at status 1 and
        // clears the actual start date.
        assertEquals("40/2", task());
        assertTrue(op("pmps_businesstaskreport", "delete", 5101L).isSuccess());
        assertEquals("0/1", task());
        assertNull(load("pmps_businesstask", 5001).getDate("actualstartdate"));
    }
}
