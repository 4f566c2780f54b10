/*
 * Runs the resource plan (pmpd_resourceplan) operations on the resourceplan example data, reloaded
 * on a reset stub host before each test. These are save, imported save, submit, delete, the
 * estimate switches, cancel, entrance, departure and quick save. Bills come either as stored ids
 * or from example JSON files named with a leading @. Failures are grouped by bill number, so a
 * test can see which bills were refused and how many messages each got. Expected dates are parsed
 * from text with one fixed pattern.
 */
package kd.pmc.pmpd.opplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** The resource plan jobs, on the example's data (examples/resourceplan). */
class ResourcePlanOpTest {
    private static final String PLAN = "pmpd_resourceplan";

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.loadData(read("data.json"));
    }

    /**
     * Reads a file of the example folder as UTF-8 text. An I/O failure becomes unchecked, so setUp
     * and run need no throws clause.
     */
    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get("examples/resourceplan", file)), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs OP on the stored plans with these ids, or on the bills of a file ("@file"); options as name, value. */
    private static OperationResult run(String op, Object items, String... options) {
        OperateOption option = OperateOption.create();
        // Options are read as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        // A String is a file name after its first character, which is dropped, and its bills are
        // built in memory. Anything else must be an Object[] of primary keys, or the cast throws.
        return items instanceof String
                ? OperationServiceHelper.executeOperate(op, PLAN, Host.bills(PLAN, read(((String) items).substring(1))), option)
                : OperationServiceHelper.executeOperate(op, PLAN, (Object[]) items, option);
    }

    /**
     * Boxes the longs one by one, because executeOperate takes Object[] and a long[] cannot be
     * cast to it.
     */
    private static Object[] ids(long... ids) {
        Object[] pks = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pks[i] = ids[i];
        }
        return pks;
    }

    /** Bill number -> its messages, joined. */
    private static Map<String, String> errors(OperationResult result) {
        // A TreeMap keeps bill numbers sorted, so keySet().toString() gives a fixed order to
        // compare against.
        Map<String, String> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Each info is cast to OperateErrorInfo to read its bill number, and a second message
            // for the same bill is appended after a pipe. A bill's message count is therefore its
            // number of pipe-separated parts.
            errors.merge(((OperateErrorInfo) info).getBillNo(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return errors;
    }

    private static DynamicObject plan(long id) {
        return BusinessDataServiceHelper.loadSingle(id, PLAN);
    }

    private static DynamicObject planByNo(String billNo) {
        // Queries only the id of the plan with this number. It returns null when none is stored,
        // which tests use to show a refused save stored nothing.
        return QueryServiceHelper.queryOne(PLAN, "id", new QFilter("billno", "=", billNo).toArray());
    }

    private static Date date(String text) {
        try {
            // Parses in the default time zone; text not in this pattern throws
            // IllegalArgumentException.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    void saveRefusesBadDatesSectionsAndRestrainedWorkCenters() {
        Map<String, String> errors = errors(run("save", "@save-refused.json"));
        // Six bills are refused. The next line requires each refused bill to have exactly one
        // message.
        assertEquals("[RP-11, RP-12, RP-13, RP-14, RP-15, RP-17]", errors.keySet().toString());
        errors.values().forEach(message -> assertFalse(message.contains("|"), message));
        // RP-15's L3 model is matched by its L2 parent, which Hangar 1 restrains; RP-17's L3 model has no L2.
        assertTrue(errors.get("RP-15").contains("Hangar 1"));
        assertTrue(errors.get("RP-17").contains("A321-X"));
        // A refused bill is not stored, while RP-16 from the same file is.
        assertNotNull(planByNo("RP-16"));
        assertNull(planByNo("RP-15"));
    }

    @Test
    void aModelWithoutL2StopsOnlyItsOwnBill() {
        // RP-17 (its L3 model has no L2) comes before RP-15 (restrained by Hangar 1).
        JSONArray bills = JSON.parseArray(read("save-refused.json"));
        // Indexes are zero-based, so these are the file's seventh and fifth bills, in that order.
        JSONArray reordered = new JSONArray(List.of(bills.get(6), bills.get(4)));
        OperationResult result = OperationServiceHelper.executeOperate("save", PLAN, Host.bills(PLAN, reordered.toJSONString()),
                OperateOption.create());
        // Both are still refused, so the first bill's failure does not end the check of the
        // second.
        assertEquals("[RP-15, RP-17]", errors(result).keySet().toString());
    }

    @Test
    void importedSaveChecksTheOperatorAndJoinsWorkScopeDetails() {
        // Setting importtype to excel makes the save run the import checks; only RP-21 is refused.
        Map<String, String> errors = errors(run("save", "@save-import.json", "importtype", "excel"));
        assertEquals("[RP-21]", errors.keySet().toString());
        // The saved RP-22 joins its work-scope details with a slash.
        DynamicObject saved = plan(planByNo("RP-22").getLong("id"));
        assertEquals("Engine/Cabin", saved.getDynamicObjectCollection("entry_repair").get(0).getString("workspdetails"));
    }

    @Test
    void movedPlanShiftsTheOtherPlansOfItsGroupAndIsReestimated() {
        // The file's bill moves a plan whose group includes plan 1002, so the same save shifts and
        // re-estimates 1002.
        assertTrue(run("save", "@save-moved.json").isSuccess());
        DynamicObject next = plan(1002);
        assertEquals(date("2026-03-08 08:00:00"), next.getDate("estiapproachtime"));
        assertEquals(date("2026-03-10 08:00:00"), next.getDynamicObjectCollection("entry_repair").get(0).getDate("sectionendtime"));
        // The re-estimation of RP-2 wrote its audited estimate back to it.
        assertEquals(9501L, next.getLong("estimatebill_id"));
    }

    @Test
    void submitChecksTheDates() {
        // Plan 1001 submits and moves to B; plan 1007 (RP-7) stays in A with three messages.
        OperationResult result = run("submit", ids(1001, 1007));
        // Real dates in wrong order, last section not ending at the departure, milestone after the departure.
        assertEquals(3, errors(result).get("RP-7").split("\\|").length);
        assertEquals("B", plan(1001).getString("billstatus"));
        assertEquals("A", plan(1007).getString("billstatus"));
    }

    @Test
    void deleteKeepsVersionPlansOlderThanTheirVersion() {
        // Only RP-5 is refused, so plan 1005 remains while 1006 is deleted.
        OperationResult result = run("delete", ids(1005, 1006));
        assertEquals("[RP-5]", errors(result).keySet().toString());
        assertNotNull(plan(1005));
        assertNull(plan(1006));
    }

    @Test
    void estimateSwitchSetsAllPlansOfTheNumber() {
        // Cancelling the estimate of 1003 also clears it on 1004, which shares its number. A
        // second cancel on the same plan is then refused.
        assertTrue(run("cancelestimate", ids(1003)).isSuccess());
        assertFalse(plan(1003).getBoolean("isestimate"));
        assertFalse(plan(1004).getBoolean("isestimate"));
        assertFalse(run("cancelestimate", ids(1003)).isSuccess());
        // Restoring sets 1004 again, while restoring on 1001 is refused.
        assertTrue(run("uncancelestimate", ids(1003)).isSuccess());
        assertTrue(plan(1004).getBoolean("isestimate"));
        assertFalse(run("uncancelestimate", ids(1001)).isSuccess());
        // RP-2 has an estimate bill.
        assertFalse(run("cancelestimate", ids(1002)).isSuccess());
        // The refused cancel leaves the flag set.
        assertTrue(plan(1002).getBoolean("isestimate"));
    }

    @Test
    void cancelStampsThePlanAndFreezesItsEstimates() {
        // Cancel reads its reason from the cancelReason option.
        assertTrue(run("cancel", ids(1002), "cancelReason", "Grounded").isSuccess());
        DynamicObject plan = plan(1002);
        // Cancel stamps execute status 3, the reason, operator 1 and an operation time, and sets
        // estimate bill 9501 to effective status 2.
        assertEquals("3", plan.getString("executestatus"));
        assertEquals("Grounded", plan.getString("cancelreason"));
        assertEquals(1L, plan.getLong("operator_id"));
        assertNotNull(plan.getDate("operationtime"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(9501L, "pmpd_hour_estimate").getString("effectivestatus"));
    }

    @Test
    void entranceAndDepartureSetTheRealDatesAndCycle() {
        // Departure takes both dates from options; the span between them is four days and twelve
        // hours.
        assertTrue(run("departure", ids(1001, 1002), "startDate", "2026-03-01 08:00:00", "endDate", "2026-03-05 20:00:00").isSuccess());
        assertEquals("2", plan(1001).getString("executestatus"));
        // Plan 1001 records that span as 108 hours and plan 1002 as 4.5 days, so each plan keeps
        // the cycle in its own unit; compareTo ignores scale.
        assertEquals(0, new BigDecimal("108").compareTo(plan(1001).getBigDecimal("realrepaircycle")));
        assertEquals(0, new BigDecimal("4.5").compareTo(plan(1002).getBigDecimal("realrepaircycle")));

        // Entrance takes only a start date and sets status 1. The 36-hour cycle runs from it to
        // the departure already recorded on plan 1003.
        assertTrue(run("entrance", ids(1003), "startDate", "2026-03-10 20:00:00").isSuccess());
        assertEquals("1", plan(1003).getString("executestatus"));
        assertEquals(0, new BigDecimal("36").compareTo(plan(1003).getBigDecimal("realrepaircycle")));
        // An entrance after the recorded departure drops the departure.
        assertTrue(run("entrance", ids(1003), "startDate", "2026-03-13 08:00:00").isSuccess());
        // With the departure gone, the cycle falls to zero.
        assertNull(plan(1003).getDate("realdeparttime"));
        assertEquals(0, BigDecimal.ZERO.compareTo(plan(1003).getBigDecimal("realrepaircycle")));
    }

    @Test
    void quickCreateGivesEachPlanTheResourcePlanBillTypeAndNumber() {
        JSONArray bills = JSON.parseArray(read("quick.json"));
        // The first bill is copied into a new JSONObject and appended, so two bills with the same
        // content are quick-saved together.
        bills.add(new JSONObject(bills.getJSONObject(0)));
        OperationResult result = OperationServiceHelper.executeOperate("quicksave", PLAN, Host.bills(PLAN, bills.toJSONString()),
                OperateOption.create());
        // Both are saved, each with the fixed resource-plan bill type and a non-empty bill number.
        assertEquals(2, result.getSuccessPkIds().size());
        for (Object id : result.getSuccessPkIds()) {
            DynamicObject saved = plan((Long) id);
            assertEquals(1383409494045763584L, saved.getLong("billtype_id"));
            assertFalse(saved.getString("billno").isEmpty());
        }
    }
}
