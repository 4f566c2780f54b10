/*
 * Deletes business records 3001 and 3002 together. 3001 is kept because a business offer refers to
 * it, while 3002 is deleted. Only clue 1008 changes status, to 4; clue 1003 stays at 5.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmps.PmpsTestBase;

class BusinessDeleteOpTest extends PmpsTestBase {
    @Test
    void referencedRecordStaysOthersGoAndFreeTheirClue() {
        OperationResult result = op("pmps_bismanage", "delete", 3001L, 3002L);
        // Only 3002 is listed as done, so the refusal of one record does not stop the other.
        assertEquals(List.of(3002L), result.getSuccessPkIds());
        assertTrue(firstError(result).contains("Business offer"));
        assertNotNull(load("pmps_bismanage", 3001));
        assertNull(load("pmps_bismanage", 3002));
        assertEquals("4", load("pmps_clue", 1008).getString("cluestatus"));
        assertEquals("5", load("pmps_clue", 1003).getString("cluestatus"));
    }
}
