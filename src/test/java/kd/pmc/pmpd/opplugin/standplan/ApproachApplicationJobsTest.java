/*
 * Drives the approach-application bill (pmpd_approachapply) and its nose-to-tail groups through
 * save, submit, audit, unaudit, row close and reopen, and conversion to resource plans. After each
 * operation it reads the stored bills back to check the outcome. Every test starts from the same
 * example data, which the @BeforeEach hook reloads after clearing the stub host, so no test sees
 * another's changes. Operations go through OperationServiceHelper with options built by run, and
 * failures are compared as message lists gathered by errors. Some tests pass stored ids; others
 * pass in-memory bills from Host.bills, so a bill can differ from what is stored.
 */
package kd.pmc.pmpd.opplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Values;

/** The approach application and nose-to-tail jobs, on the example data (examples/approach/data.json). */
class ApproachApplicationJobsTest {
    private static final String AA = "pmpd_approachapply";
    /**
     * E11 and E13 are the entry ids of rows one and three of bill 1001. They serve both as
     * selected rows and as expected link values.
     */
    private static final long E11 = 1700000000000011L;
    private static final long E13 = 1700000000000013L;

    @BeforeEach
    void load() throws IOException {
        // Clearing first keeps bills created or changed by an earlier test out of this one.
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/approach/data.json")));
    }

    /**
     * Runs one operation on the given bills, which may be primary keys or built objects; vars are
     * read as name, value pairs.
     */
    private static OperationResult run(String op, String entity, Object[] bills, String... vars) {
        OperateOption option = OperateOption.create();
        // An odd number of vars makes vars[i + 1] run past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(op, entity, bills, option);
    }

    /**
     * Keeps only the message texts, in result order, so tests can compare whole lists or index
     * single messages.
     */
    private static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Loads the bill afresh so assertions see what the operation stored, not the object that was
     * passed in.
     */
    private static DynamicObjectCollection rows(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection("entryentity");
    }

    @Test
    void saveFillsEmptyDurationsAndAnImportChecksTheOperator() {
        assertTrue(run("save", AA, new Object[]{1001L}).isSuccess());
        DynamicObjectCollection rows = rows(1001L, AA);
        // assertEquals on BigDecimal also compares scale, so an hours row must hold one decimal
        // place and a days row two.
        assertEquals(new BigDecimal("36.0"), rows.get(0).getBigDecimal("duration"));  // 36 hours, 1 place
        assertEquals(new BigDecimal("2.00"), rows.get(1).getBigDecimal("duration"));   // 2 days, 2 places
        // compareTo ignores scale, so any form of one passes for the row with no unit, which
        // counts in days.
        assertEquals(0, BigDecimal.ONE.compareTo(rows.get(2).getBigDecimal("duration"))); // no unit: days
        // The same save with importtype set to 1 runs the import check, which refuses row three by
        // its operator.
        OperationResult imported = run("save", AA, new Object[]{1001L}, "importtype", "1");
        assertFalse(imported.isSuccess());
        assertEquals(List.of("进场信息 第3行“检修设备注册号”的“营运方”不等于“客户”。"), errors(imported));
    }

    @Test
    void submitStampsRowsOrRefusesBadDates() {
        assertTrue(run("submit", AA, new Object[]{1001L}).isSuccess());
        // Submit stamps each row with the head's bill number and customer; row two is the one
        // checked.
        DynamicObject row = rows(1001L, AA).get(1);
        assertEquals("AA-1", row.getString("headno"));
        assertEquals(101L, row.getLong("entrycustomer_id"));
        // Bill 1002 yields three date messages in a fixed order. They are matched by suffix or
        // substring, so the bill and row prefix around them is not pinned.
        List<String> errors = errors(run("submit", AA, new Object[]{1002L}));
        assertEquals(3, errors.size());
        assertTrue(errors.get(0).endsWith("存在重叠的预计时间行：第1行，第2行。"), errors.get(0));
        assertTrue(errors.get(1).contains("“分段时间”第1行, “分段占用开始时间”需大于等于“预计进场时间”"));
        assertTrue(errors.get(2).contains("第3行, “预计离场时间”需大于“预计进场时间”"));
        // A refused submit leaves the bill in status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1002L, AA).getString("billstatus"));
    }

    @Test
    void rowsWithoutBothTimesAreSavedAndSubmittedWithoutDuration() {
        // Adds bill 1005, whose only row has a start time and a unit but no end time or duration.
        Host.loadData("{\"pmpd_approachapply\": [{\"id\": 1005, \"billno\": \"AA-5\", \"billstatus\": \"A\", \"customer\": 101,"
                + " \"entryentity\": [{\"equipment\": 201, \"model\": 301, \"starttime\": \"2026-04-01 08:00:00\", \"durationunit\": 401}]}]}");
        assertTrue(run("save", AA, new Object[]{1005L}).isSuccess());
        assertTrue(run("submit", AA, new Object[]{1005L}).isSuccess());
        // With only one of the two times, the duration stays zero; compareTo accepts any scale.
        assertEquals(0, BigDecimal.ZERO.compareTo(rows(1005L, AA).get(0).getBigDecimal("duration")));
    }

    @Test
    void segmentsOfARowMustNotOverlap() {
        // Builds an in-memory bill over id 1001 with one row whose two segments overlap by two
        // hours: the first ends at 20:00 on the day the second starts at 18:00.
        DynamicObject[] bill = Host.bills(AA, "[{\"id\": 1001, \"entryentity\": [{\"starttime\": \"2026-03-01 08:00:00\","
                + " \"endtime\": \"2026-03-02 20:00:00\", \"duration\": 1, \"subentryentity\": ["
                + "{\"segmentstarttime\": \"2026-03-01 08:00:00\", \"segmentendtime\": \"2026-03-01 20:00:00\"},"
                + "{\"segmentstarttime\": \"2026-03-01 18:00:00\", \"segmentendtime\": \"2026-03-02 20:00:00\"}]}]}]");
        List<String> errors = errors(run("submit", AA, bill));
        // Two messages come back. Only the second, the overlap reported on segment row two against
        // row one, is checked.
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).contains("第1行, “分段时间”第2行, 存在重叠的其他分段占用时间行：第1行。"), errors.get(1));
    }

    @Test
    void auditGroupsFlaggedRowsByTagIntoNoseToTailRecords() {
        assertTrue(run("audit", AA, new Object[]{1001L}).isSuccess());
        DynamicObjectCollection rows = rows(1001L, AA);
        // Rows one and two share one group id; that group is then loaded to check what audit
        // wrote.
        long t1 = rows.get(0).getLong("nosetotail_id");
        assertEquals(t1, rows.get(1).getLong("nosetotail_id"));
        DynamicObject group = BusinessDataServiceHelper.loadSingle(t1, "pmpd_nosetotail");
        assertTrue(group.getString("number").startsWith("NOSETOTAIL-"));
        assertEquals(101L, group.getLong("customer_id"));
        // The group's entries hold the grouped rows' entry ids in row order.
        assertEquals(List.of(E11, 1700000000000012L), group.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("approach_id")).collect(Collectors.toList()));
        long t2 = rows.get(2).getLong("nosetotail_id");
        // Row three gets its own group, non-zero and different from the first.
        assertTrue(t2 != 0 && t2 != t1);
    }

    @Test
    void unauditUnlinksGroupsAndPlansUnlessARowHasAPlan() {
        // Bill 1004 is refused because its row already has a resource plan, while 1003 in the same
        // batch still succeeds.
        OperationResult result = run("unaudit", AA, new Object[]{1003L, 1004L});
        assertEquals(List.of("“进场信息”第1行, 已生成检修主资源计划数据。"), errors(result));
        assertEquals(List.of(1003L), result.getSuccessPkIds());
        assertEquals(0L, rows(1003L, AA).get(0).getLong("nosetotail_id"));
        // Group 801 keeps its entries, but those tied to bill 1003 lose their links.
        DynamicObjectCollection group = rows(801L, "pmpd_nosetotail");
        assertEquals(1700000000000041L, group.get(0).getLong("approach_id"));  // the linked row first
        // Both values must be zero; the sum checks them in one assertion, assuming neither is
        // negative.
        assertEquals(0L, group.get(1).getLong("approach_id") + group.get(2).getLong("resourceplan_id"));
        // Plan 901 loses its group, while plan 903, paired with bill 1004's row, keeps it.
        assertNull(BusinessDataServiceHelper.loadSingle(901L, "pmpd_resourceplan").get("nosetotail"));
        assertEquals(801L, BusinessDataServiceHelper.loadSingle(903L, "pmpd_resourceplan").getLong("nosetotail_id"));
    }

    @Test
    void rowCloseAndReopenSwitchOnlyRowsInTheRightStatus() {
        // A bill carrying only its id is enough here. The rows to switch come from the
        // selectedEntryIds option, a JSON array of entry ids.
        DynamicObject[] bill = Host.bills(AA, "[{\"id\": 1001}]");
        OperationResult closed = run("rowclose", AA, bill, "selectedEntryIds", "[" + E11 + "," + E13 + "]");
        // Success ids here are entry ids, not bill ids. Row one is closed, and row three, not in
        // normal status, is refused with its own message.
        assertEquals(List.of(E11), closed.getSuccessPkIds());
        assertEquals(List.of("“进场信息”第3行，只有行状态为Normal的数据才允许Close rows。"), errors(closed));
        assertEquals("close", rows(1001L, AA).get(0).getString("rowstatus"));
        // Reopening row three, the row rowclose refused, succeeds and sets it back to normal.
        OperationResult reopened = run("rowunclose", AA, Host.bills(AA, "[{\"id\": 1001}]"), "selectedEntryIds", "[" + E13 + "]");
        assertTrue(reopened.isSuccess());
        assertEquals("normal", rows(1001L, AA).get(2).getString("rowstatus"));
    }

    @Test
    void noseToTailSaveRelinksRowsAndShiftsPlansByTheInterval() {
        // Saves group 801 with two entries: rows 31 and 32 paired with plans 901 and 902, with one
        // interval day after plan 901.
        DynamicObject[] bill = Host.bills("pmpd_nosetotail", "[{\"id\": 801, \"entryentity\": ["
                + "{\"approach\": 1700000000000031, \"resourceplan\": 901, \"nextintervalday\": 1},"
                + "{\"approach\": 1700000000000032, \"resourceplan\": 902}]}]");
        assertTrue(run("save", "pmpd_nosetotail", bill).isSuccess());
        DynamicObject moved = BusinessDataServiceHelper.loadSingle(902L, "pmpd_resourceplan");
        // RP-1 leaves on 03-03 and RP-2 came 3 days later; one day apart moves it 2 days earlier
        assertEquals("2026-03-04 08:00:00", Values.toText(moved.getDate("estiapproachtime")));
        assertEquals("2026-03-06 20:00:00", Values.toText(moved.getDynamicObjectCollection("entry_repair").get(0).getDate("sectionendtime")));
        // The save links both plan 902 and row two of bill 1003 to group 801.
        assertEquals(801L, moved.getLong("nosetotail_id"));
        assertEquals(801L, rows(1003L, AA).get(1).getLong("nosetotail_id"));
        // the row dropped from the group loses its links
        assertEquals(0L, rows(1004L, AA).get(0).getLong("nosetotail_id"));
        // Plan 903, no longer in the group, has its nose-to-tail flag cleared.
        assertFalse(BusinessDataServiceHelper.loadSingle(903L, "pmpd_resourceplan").getBoolean("isnosetotail"));
        // a new group has its id before the links are written
        DynamicObject[] fresh = Host.bills("pmpd_nosetotail", "[{\"number\": \"NT-2\", \"entryentity\": [{\"approach\": 1700000000000041, \"resourceplan\": 903}]}]");
        assertTrue(run("save", "pmpd_nosetotail", fresh).isSuccess());
        // fresh[0] is read after the save, so this relies on the save setting the id on the object
        // that was passed in.
        assertEquals(fresh[0].getLong("id"), rows(1004L, AA).get(0).getLong("nosetotail_id"));
        assertEquals(fresh[0].getLong("id"), BusinessDataServiceHelper.loadSingle(903L, "pmpd_resourceplan").getLong("nosetotail_id"));
    }

    @Test
    void conversionGivesTheCycleInDaysTheMainWorkCenterAndTheScopeDetails() {
        // Host.convert pushes bill 1003 to resource plans, one per row in row order; the first
        // result is reloaded to read what was stored.
        List<DynamicObject> plans = Host.convert(AA, "pmpd_resourceplan", new Object[]{1003L}, OperateOption.create());
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(plans.get(0).getPkValue(), "pmpd_resourceplan");
        // A 58-hour row gives 58 / 24 = 2.416…, stored as 2.4 days with one decimal place, while
        // the round-up field keeps 58.
        assertEquals(new BigDecimal("2.4"), plan.getBigDecimal("repaircycleday"));  // 58 hours
        assertEquals(58, plan.getInt("repaircycleroundup"));
        DynamicObject repair = plan.getDynamicObjectCollection("entry_repair").get(0);
        // The first repair row is marked as the main work center. It joins its work-scope details
        // with a plus sign and has two detail rows.
        assertTrue(repair.getBoolean("mianworkcenter"));
        assertEquals("Cabin+Engine", repair.getString("workspdetails"));
        assertEquals(2, repair.getDynamicObjectCollection("workscopedetail").size());
        DynamicObject days = BusinessDataServiceHelper.loadSingle(plans.get(1).getPkValue(), "pmpd_resourceplan");
        // A 2.5-day row rounds up to 3, and its repair row is not the main work center.
        assertEquals(3, days.getInt("repaircycleroundup"));  // 2.5 days
        assertFalse(days.getDynamicObjectCollection("entry_repair").get(0).getBoolean("mianworkcenter"));
    }

    @Test
    void conversionCountsAMissingOrUnknownUnitInDays() {
        // Adds a unit numbered week and bill 1005 in status C. The bill has one row with no unit
        // and duration 3, and one row with the week unit and duration 2.
        Host.loadData("{\"pmpd_constructionunit\": [{\"id\": 403, \"number\": \"week\", \"name\": \"Week\"}],"
                + " \"pmpd_approachapply\": [{\"id\": 1005, \"billno\": \"AA-5\", \"billstatus\": \"C\", \"customer\": 101, \"entryentity\": ["
                + "{\"equipment\": 201, \"model\": 301, \"duration\": 3}, {\"equipment\": 202, \"model\": 301, \"duration\": 2, \"durationunit\": 403}]}]}");
        List<DynamicObject> plans = Host.convert(AA, "pmpd_resourceplan", new Object[]{1005L}, OperateOption.create());
        // Both durations come through unchanged as days, so two weeks becomes 2 days, not 14.
        assertEquals(0, new BigDecimal(3).compareTo(plans.get(0).getBigDecimal("repaircycleday")));
        assertEquals(0, new BigDecimal(2).compareTo(plans.get(1).getBigDecimal("repaircycleday")));
    }

    @Test
    void pushWritesEachPlanNumberBackToItsRow() {
        // Pushing bill 1003 writes each new plan's bill number into the row it came from, matched
        // by index.
        List<DynamicObject> plans = Host.convert(AA, "pmpd_resourceplan", new Object[]{1003L}, OperateOption.create());
        DynamicObjectCollection rows = rows(1003L, AA);
        assertEquals(plans.get(0).getString("billno"), rows.get(0).getString("resourceplanno"));
        assertEquals(plans.get(1).getString("billno"), rows.get(1).getString("resourceplanno"));
        // Once its rows carry plans, unaudit of the same bill fails.
        assertFalse(run("unaudit", AA, new Object[]{1003L}).isSuccess());  // its rows now carry plans
    }
}
