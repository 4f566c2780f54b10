/*
 * Saves tab rows of business record 3001 through entity pmps_bismanagetab and reads them back from
 * the record itself. run wraps the rows in tab bill 3901, whose entry key equals the operation
 * name, so "boteam" both picks the operation and fills the boteam entry. The tests check which
 * rows are kept, and what a contract save writes to the record and to clue 1003.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmc.pmps.PmpsTestBase;

/** The team, competitor and contract tabs of a business record (entity pmps_bismanagetab, fid = the record). */
class BusinessManageTabOpTest extends PmpsTestBase {
    private static DynamicObjectCollection rows(String entry) {
        return load("pmps_bismanage", 3001).getDynamicObjectCollection(entry);
    }

    private static void run(String op, String rows) {
        // The op string serves as both operation key and JSON entry key, so only operations named
        // like an entry fit here; a failed save fails the assertion at once.
        assertTrue(form("pmps_bismanagetab", op, "[{\"id\": 3901, \"fid\": 3001, \"" + op + "\": [" + rows + "]}]").isSuccess());
    }

    @Test
    void teamRowsWithAMemberAreSaved() {
        // Row 3012 has a department but no member and is dropped, leaving only 3011.
        run("boteam", "{\"id\": 3011, \"memberid\": 12, \"dptid\": 22, \"position\": \"Lead\"}, {\"id\": 3012, \"dptid\": 21}");
        DynamicObjectCollection team = rows("boteam");
        assertEquals(1, team.size());
        assertEquals(12L, team.get(0).getLong("memberid.id"));
        assertEquals(22L, team.get(0).getLong("dptid.id"));
        assertEquals("Lead", team.get(0).getString("position"));
    }

    @Test
    void blankCompetitorRowsAreDeleted() {
        run("competitorinfo", "{\"id\": 3021, \"rivalname\": \"Rival A\", \"escale\": \"Large\"}, {\"id\": 3022}");
        DynamicObjectCollection rivals = rows("competitorinfo");
        assertEquals(1, rivals.size());
        assertEquals("Large", rivals.get(0).getString("escale"));
        // Saving 3021 again with no values removes it, so a row blanked later is deleted, not only
        // a new blank one.
        run("competitorinfo", "{\"id\": 3021}");
        assertTrue(rows("competitorinfo").isEmpty());
    }

    @Test
    void contractRowsKeepTheirOwnValuesAndMarkRecordAndClue() {
        run("contract", "{\"id\": 3031, \"contractnumber\": \"HT-1\", \"signcustomerid\": 31, \"signamount\": 500.75},"
                + "{\"id\": 3032, \"signamount\": 20.5, \"projectno\": \"P-1\"}");
        DynamicObjectCollection contracts = rows("contract");
        assertEquals(new BigDecimal("500.75"), contracts.get(0).getBigDecimal("signamount"));
        DynamicObject second = contracts.get(1);
        // The second row has no contract number or customer and must not take them from the first,
        // reading "" and 0.
        assertEquals("", second.getString("contractnumber"));
        assertEquals(0L, second.getLong("signcustomerid.id"));
        assertEquals(new BigDecimal("20.5"), second.getBigDecimal("signamount"));
        // A contract save sets both the record's selfstatus and clue 1003's cluestatus to 8.
        assertEquals("8", load("pmps_bismanage", 3001).getString("selfstatus"));
        assertEquals("8", load("pmps_clue", 1003).getString("cluestatus"));
    }
}
