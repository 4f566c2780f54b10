/*
 * Checks the push from business record 3001 to a project approval, and how saving related bills
 * moves the record's business stage, which stage reads as a stage id.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.pmc.pmps.PmpsTestBase;

/** Push to a project approval (BusinessToProjectBotpPlugin) and the stage update of ConvertBusinessJPlugin. */
class BusinessStageTest extends PmpsTestBase {
    private static long stage() {
        return load("pmps_bismanage", 3001).getLong("businessstageid.id");
    }

    @Test
    void pushSetsTheRelatedBillAndItsType() {
        // Pushes record 3001; the one target refers back to it and names pmps_bismanage as its
        // basis.
        List<DynamicObject> targets = Host.convert("pmps_bismanage", "pmpd_pjapprolist_new", new Object[]{3001L}, OperateOption.create());
        assertEquals(1, targets.size());
        assertEquals(3001L, targets.get(0).getLong("relatbill.id"));
        assertEquals("pmps_bismanage", targets.get(0).getString("basis"));
    }

    @Test
    void relatedBillsMoveTheStageOfTheirEvent() {
        // An approval with basis bd_customer leaves the stage at 51; this save's result is not
        // checked.
        form("pmpd_pjapprolist_new", "save", "[{\"basis\": \"bd_customer\", \"relatbill\": 3001}]");
        assertEquals(51L, stage());
        assertTrue(form("pmps_bisfollowup", "save", "[{\"businessno\": 3001}]").isSuccess());
        // The stage then follows the last bill saved rather than rising: follow-up gives 54, offer
        // 52, and an approval with basis pmps_bismanage 53.
        assertEquals(54L, stage());
        form("pmps_businessoffer", "save", "[{\"businessid\": 3001}]");
        assertEquals(52L, stage());
        form("pmpd_pjapprolist_new", "save", "[{\"basis\": \"pmps_bismanage\", \"relatbill\": 3001}]");
        assertEquals(53L, stage());
    }
}
