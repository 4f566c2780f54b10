/*
 * Checks the plan-room occupancy bill (pmpd_planroomoccupy). Save refuses bills that are empty or
 * whose plan already has a room, and a saved bill puts its room on its resource plan. Delete takes
 * the room off again, and a push from a resource plan fills a new bill. Each test reloads the
 * release example data on a reset stub host and reads results back through
 * BusinessDataServiceHelper.
 */
package kd.pmc.pmpd.opplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** Plan-room occupancy bills, on examples/release/data.json. */
class PlanRoomTest {
    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/release/data.json")));
    }

    /**
     * Loads the stored plan, so room changes made by an operation are visible.
     */
    private static DynamicObject plan(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmpd_resourceplan");
    }

    @Test
    void saveRefusesEmptyAndOccupiedAndGivesThePlanItsRoom() throws IOException {
        // Five bills from the example file are saved in one call.
        DynamicObject[] bills = Host.bills("pmpd_planroomoccupy", Files.readString(Path.of("examples/release/planroom.json")));
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmpd_planroomoccupy", bills, OperateOption.create());
        // Only the fifth bill succeeds; the four failures come back as four messages.
        assertEquals(List.of(bills[4].getPkValue()), result.getSuccessPkIds());
        List<String> errors = result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
        assertEquals(4, errors.size());
        // Messages two to four name projects PRJ-45 and PRJ-43 and plan RP-4; the first is not
        // checked by content.
        assertTrue(errors.get(1).contains("PRJ-45") && errors.get(2).contains("PRJ-43") && errors.get(3).contains("RP-4"));
        // After the batch, plan 2002 holds room 71.
        assertEquals(71L, plan(2002).getLong("planroom.id"));
        // The saved bill is stored with an empty projects collection.
        assertTrue(BusinessDataServiceHelper.loadSingle(bills[4].getPkValue(), "pmpd_planroomoccupy")
                .getDynamicObjectCollection("projects").isEmpty());
    }

    @Test
    void twoProjectsOfOneOccupiedPlanAreBothRefused() {
        // Two new bills for room 71 whose projects, 43 and 44, are tied to one plan that already
        // has an occupancy bill. Each bill is refused with its own project number.
        DynamicObject[] bills = Host.bills("pmpd_planroomoccupy", "[{\"billno\": \"PR-N6\", \"planroom\": 71, \"projects\": [43]},"
                + " {\"billno\": \"PR-N7\", \"planroom\": 71, \"projects\": [44]}]");
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmpd_planroomoccupy", bills, OperateOption.create());
        assertEquals(List.of("项目：PRJ-43 关联的检修主资源计划存在计划室占用单。", "项目：PRJ-44 关联的检修主资源计划存在计划室占用单。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
    }

    @Test
    void deleteTakesTheRoomFromThePlan() {
        // Deleting bill 5001 removes both the bill and the room on plan 2001.
        assertTrue(OperationServiceHelper.executeOperate("delete", "pmpd_planroomoccupy", new Object[]{5001L}, OperateOption.create()).isSuccess());
        assertNull(plan(2001).getDynamicObject("planroom"));
        assertNull(BusinessDataServiceHelper.loadSingle(5001L, "pmpd_planroomoccupy"));
    }

    @Test
    void pushFromPlanTakesItsProjectsAndTheWorkCentersRoom() {
        // Pushes plan 2002 to a new occupancy bill and reloads it, so stored values are read.
        DynamicObject bill = Host.convert("pmpd_resourceplan", "pmpd_planroomoccupy", new Object[]{2002L}, OperateOption.create()).get(0);
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmpd_planroomoccupy");
        // The bill points back to plan 2002 and takes project 42, room 71 and resource 61.
        assertEquals(2002L, bill.getLong("resplan"));
        assertEquals(42L, bill.getDynamicObjectCollection("projects").get(0).getLong("fbasedataid.id"));
        assertEquals(71L, bill.getLong("planroom.id"));
        assertEquals(61L, bill.getLong("resource.id"));
    }
}
