/*
 * Tests the clue operations by the pair of status and previous status they leave, read as
 * "cluestatus/precluestatus" from the stored clue. Each case runs one operation on one example
 * clue and compares the pair. The expected pairs therefore depend on the statuses each clue has in
 * examples/pmps/data.json.
 */
package kd.pmc.pmps.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmps.PmpsTestBase;

class ClueButtonOperationPluginTest extends PmpsTestBase {
    private static String statuses(long id) {
        DynamicObject clue = load("pmps_clue", id);
        return clue.getString("cluestatus") + "/" + clue.getString("precluestatus");
    }

    @Test
    void saveSetsStatusFromSalesOrgAndManager() {
        assertTrue(form("pmps_clue", "save", "[{\"id\": 1009, \"billno\": \"CL-9\", \"saleorg\": 21, \"businessmanager\": 11},"
                + "{\"id\": 1010, \"billno\": \"CL-10\", \"saleorg\": 21}]").isSuccess());
        // Clue 1009, with both sales org and manager, saves as 3/2; clue 1010, with only a sales
        // org, saves as 2/1.
        assertEquals("3/2", statuses(1009));
        assertEquals("2/1", statuses(1010));
    }

    @Test
    void unsubmitClearsAssignment() {
        assertTrue(op("pmps_clue", "unsubmit", 1001L).isSuccess());
        DynamicObject clue = load("pmps_clue", 1001);
        // Unsubmitting clue 1001 gives 1/2 and clears its sales org, manager, kind and level.
        assertEquals("1/2", statuses(1001));
        assertNull(clue.get("saleorg"));
        assertNull(clue.get("businessmanager"));
        assertNull(clue.get("businesskind"));
        assertNull(clue.get("businesslevel"));
    }

    @Test
    void buttonsMoveStatuses() {
        // Each case is operation, clue id and expected pair; for example, closeoff on 1002 gives
        // 6/4. Every case uses a different clue id.
        String[][] cases = {{"closeoff", "1002", "6/4"}, {"openon", "1005", "3/6"}, {"invalidclue", "1007", "7/2"},
            {"validclue", "1006", "2/7"}, {"unsure", "1004", "4/5"}, {"submit", "1008", "2/1"}, {"audit", "1001", "4/3"},
            {"unaudit", "1003", "3/4"}};
        for (String[] c : cases) {
            assertTrue(op("pmps_clue", c[0], Long.valueOf(c[1])).isSuccess(), c[0]);
            assertEquals(c[2], statuses(Long.parseLong(c[1])), c[0]);
        }
    }

    @Test
    void buttonsRefusedInWrongStatus() {
        // Each case is an operation the clue's current status does not allow, and a refusal must
        // leave the pair unchanged. Clue 1002 appears in four cases, so each refusal also keeps it
        // unchanged for the next.
        String[][] cases = {{"closeoff", "1005"}, {"openon", "1002"}, {"sure", "1003"}, {"unsure", "1002"},
            {"invalidclue", "1006"}, {"validclue", "1002"}};
        for (String[] c : cases) {
            String before = statuses(Long.parseLong(c[1]));
            assertFalse(op("pmps_clue", c[0], Long.valueOf(c[1])).isSuccess(), c[0]);
            assertEquals(before, statuses(Long.parseLong(c[1])), c[0]);
        }
        // The same clue 1002 still accepts an operation that its status allows.
        assertTrue(op("pmps_clue", "sure", 1002L).isSuccess());
    }

    @Test
    void unsureRefusedWhenBusinessRecordExists() {
        OperationResult result = op("pmps_clue", "unsure", 1003L, 1004L);
        // Clue 1003 is refused with a message about downstream bills and keeps 5/4, while 1004
        // passes to 4/5, as in the unsure case above.
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertTrue(firstError(result).contains("下游单据"));
        assertEquals("5/4", statuses(1003));
        assertEquals("4/5", statuses(1004));
    }

    @Test
    void claimWithSpecialFlagMakesClaimerTheManager() {
        assertTrue(op("pmps_clueget", "submit", 1101L).isSuccess());
        // Submitting claim 1101 makes user 12 the manager of clue 1007, while saving claim 1102 by
        // creator 12 leaves clue 1001 with manager 11.
        assertEquals(12L, load("pmps_clue", 1007).getLong("businessmanager.id"));
        assertTrue(form("pmps_clueget", "save", "[{\"id\": 1102, \"billno\": \"CL-1\", \"creator\": 12}]").isSuccess());
        assertEquals(11L, load("pmps_clue", 1001).getLong("businessmanager.id"));
    }
}
