/*
 * Tests submit, audit and unaudit of business tasks on five tasks stored after Host.reset. T1 is
 * audited (C) and has children T1.1 and T1.2; T2 is at B and has child T2.1, also at B; children
 * point to their parent through uptaskid. Tasks stored without a billstatus read back as "A", as
 * the refused submit of task 3 shows.
 */
package kd.pmc.pmps.opplugin.businesstask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

class BusinessTaskOpTest {
    @BeforeEach
    void setUp() {
        Host.reset();
        // T1.1 lies inside T1's planned range, while T1.2 ends ten hours after T1 on the same day,
        // so only T1.2 falls outside.
        Host.loadData("{\"pmps_businesstask\": ["
                + "{\"id\": 1, \"billno\": \"T1\", \"billstatus\": \"C\", \"planstartdate\": \"2026-01-01 00:00:00\", \"planenddate\": \"2026-01-31 00:00:00\"},"
                + "{\"id\": 2, \"billno\": \"T1.1\", \"uptaskid\": 1, \"planstartdate\": \"2026-01-05 00:00:00\", \"planenddate\": \"2026-01-20 00:00:00\"},"
                + "{\"id\": 3, \"billno\": \"T1.2\", \"uptaskid\": 1, \"planstartdate\": \"2026-01-05 00:00:00\", \"planenddate\": \"2026-01-31 10:00:00\"},"
                + "{\"id\": 4, \"billno\": \"T2\", \"billstatus\": \"B\"},"
                + "{\"id\": 5, \"billno\": \"T2.1\", \"billstatus\": \"B\", \"uptaskid\": 4}]}");
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmps_businesstask", ids, OperateOption.create());
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmps_businesstask").getString("billstatus");
    }

    @Test
    void submitRefusesSubTaskOutsideParentDates() {
        OperationResult result = run("submit", 2L, 3L);
        // Task 2 passes to B, while task 3 gets the single error, naming T1.2, and stays A.
        assertEquals(List.of(2L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("T1.2"));
        assertEquals("B", status(2));
        assertEquals("A", status(3));
    }

    @Test
    void auditNeedsAuditedParent() {
        // T2.1 cannot be audited while its parent T2 is at B; T1.1, whose parent T1 is at C, is
        // audited to C.
        assertFalse(run("audit", 5L).isSuccess());
        assertEquals("B", status(5));
        assertTrue(run("audit", 2L).isSuccess());
        assertEquals("C", status(2));
    }

    @Test
    void unauditRefusesParentOfAnotherTask() {
        // T1 is refused because tasks 2 and 3 name it as uptaskid; T2.1 has no child and goes from
        // B back to A.
        assertFalse(run("unaudit", 1L).isSuccess());
        assertEquals("C", status(1));
        assertTrue(run("unaudit", 5L).isSuccess());
        assertEquals("A", status(5));
    }
}
