/*
 * Checks that saving a business strategy refuses a stage row with update type 1 and no related
 * event, and accepts the same bill once that row has one.
 */
package kd.pmc.pmps.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmps.PmpsTestBase;

class BusinessStrategySaveOpTest extends PmpsTestBase {
    @Test
    void automaticStageNeedsRelatedEvent() {
        // Only the second row has the format slot; row 51 with update type 2 never gets an event,
        // and the last save shows that is allowed.
        String rows = "{\"stagename\": 51, \"updatetype\": \"2\"}, {\"stagename\": 52, \"updatetype\": \"1\"%s}";
        OperationResult result = form("pmps_businessstrategy", "save",
                "[{\"id\": 62, \"number\": \"ST-2\", \"businessstageentryentity\": [" + String.format(rows, "") + "]}]");
        // The whole message text is compared, and refused bill 62 must not be stored.
        assertEquals("更新方式为自动时,关联事件必录!", firstError(result));
        assertNull(load("pmps_businessstrategy", 62));
        assertTrue(form("pmps_businessstrategy", "save", "[{\"id\": 62, \"number\": \"ST-2\", \"businessstageentryentity\": ["
                + String.format(rows, ", \"eventsrelated\": \"5\"") + "]}]").isSuccess());
    }
}
