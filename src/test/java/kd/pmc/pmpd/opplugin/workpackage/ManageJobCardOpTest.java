/*
 * Exercises the job-card and work-order operations of management bill MANAGE against the example
 * job-card data. JobCardData.load stores that data afresh before each test, so no test sees
 * another's writes. Each test runs an operation through JobCardData.runOnManage, which hands in
 * the whole management bill as its form would. It then reads the saved bill back through rows and
 * cards, and checks related bills with QueryServiceHelper. Some tests first store further records
 * with Host.loadData, some with ids already used in the example data, to reach a refusal or rerun
 * case.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import static kd.pmc.pmpd.opplugin.workpackage.JobCardData.MANAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

/** Internal and panel job cards of the management bill, and their MRO work orders. */
class ManageJobCardOpTest {
    @BeforeEach
    void setUp() {
        // Resets the host and reloads examples/jobcards/data.json, so every test starts from the
        // same stored bills.
        JobCardData.load();
    }

    private static DynamicObjectCollection rows(String entry) {
        // Reloads the management bill from the store on each call, so the rows reflect what the
        // last operation saved rather than a copy taken earlier.
        return JobCardData.load("pmpd_exec_workpack_manage", MANAGE).getDynamicObjectCollection(entry);
    }

    /**
     * Renders each row of an entry as "<card id>:<other field>" in stored row order, for example
     * "7203:5001" for card 7203 on project 5001; the card is read through the field name with
     * "_id" appended.
     */
    private static List<String> cards(String entry, String cardField, String other) {
        List<String> cards = new ArrayList<>();
        for (DynamicObject row : rows(entry)) {
            cards.add(row.getLong(cardField + "_id") + ":" + row.getString(other));
        }
        return cards;
    }

    @Test
    void internalJobCardsAreTheSchemesApplicableCards() {
        assertTrue(JobCardData.runOnManage("generateinternaljobcard").isSuccess());
        // The row order is part of the check: card 7203 must come before 7201, both on project
        // 5001.
        assertEquals(List.of("7203:5001", "7201:5001"), cards("entry_internal_jobcard", "internal_jobcard", "internal_project_id"));
    }

    @Test
    void internalJobCardsNeedAScheme() {
        // Stores maintenance scheme 7401 for customer 2001 and model 3002; after that the run is
        // expected to be refused with a message naming the maintenance scheme.
        Host.loadData("{\"fmm_overhaulscheme\": [{\"id\": 7401, \"customer\": 2001, \"model\": 3002, \"status\": \"C\", \"enable\": \"1\"}]}");
        OperationResult result = JobCardData.runOnManage("generateinternaljobcard");
        assertFalse(result.isSuccess());
        assertTrue(JobCardData.errors(result).contains("Maintenance scheme"), JobCardData.errors(result));
        // After the refused run the internal entry still holds a single row.
        assertEquals(1, rows("entry_internal_jobcard").size());
    }

    @Test
    void panelJobCardsComeFromThePanelsOfThePackageCards() {
        assertTrue(JobCardData.runOnManage("generatepaneljobcard").isSuccess());
        // Card 7102 with 0.3 hours comes before 7101 with 1.5 hours.
        assertEquals(List.of("7102:0.3", "7101:1.5"), cards("entry_panel_jobcard", "panel_jobcard", "panel_workhours"));
        List<String> lists = new ArrayList<>();
        // Reads the panel result lists of MANAGE, one line per sub-row, ordered by total hours.
        for (DynamicObject row : QueryServiceHelper.query("pmpd_panelworkcard_list", "entryentity.panelworkcardid, entryentity.totalhours, "
                + "entryentity.subentryentity.paneldef", new QFilter[]{new QFilter("executeworkpackmanage", "=", MANAGE)}, "entryentity.totalhours")) {
            // stripTrailingZeros makes a stored 1.50 print as 1.5, so each line reads like "<row
            // id>:1.5:6201".
            lists.add(row.getLong(0) + ":" + row.getBigDecimal(1).stripTrailingZeros() + ":" + row.getLong(2));
        }
        long closeId = rows("entry_panel_jobcard").get(0).getLong("id");
        long openId = rows("entry_panel_jobcard").get(1).getLong("id");
        // The 0.3-hour row has one list line, with panel definition 6201; the 1.5-hour row has
        // two, with 6201 and 6202.
        assertEquals(List.of(closeId + ":0.3:6201", openId + ":1.5:6201", openId + ":1.5:6202"), lists);
        assertEquals(3, QueryServiceHelper.query("pmpd_panel_comparsion", "entryentity.jobcard",
                new QFilter[]{new QFilter("manageid", "=", MANAGE), new QFilter("source", "=", "executeworkpack")}).size());
        assertTrue(QueryServiceHelper.exists("pmpd_panel_comparsion", 8201L));
        // This filter counts every stored execution package with billstatus D, not only those of
        // MANAGE.
        assertEquals(4, QueryServiceHelper.query("pmpd_exec_workpack", "id", new QFilter[]{new QFilter("billstatus", "=", "D")}).size());
    }

    @Test
    void panelRerunKeepsTheResultListOfARowWithItsWorkOrder() {
        // Replaces bill 8001 with one whose panel row 3000000201 already holds card 7101, 1.5
        // hours and work order 9501 numbered "P-1".
        Host.loadData("{\"pmpd_exec_workpack_manage\": [{\"id\": 8001, \"executeorg\": 1, \"customer\": 2001, \"equipment\": 4001, \"project\": 5001,"
                + " \"entry_panel_jobcard\": [{\"id\": 3000000201, \"panel_project\": 5001, \"panel_jobcard\": 7101, \"panel_workhours\": 1.5,"
                + " \"panel_jobid\": 9501, \"panel_jobno\": \"P-1\"}]}]}");
        assertTrue(JobCardData.runOnManage("generatepaneljobcard").isSuccess());
        assertEquals(List.of("7102:0.3", "7101:1.5"), cards("entry_panel_jobcard", "panel_jobcard", "panel_workhours"));
        // Stored result list 8101 must survive the rerun, and MANAGE must end with exactly two
        // lists.
        assertTrue(QueryServiceHelper.exists("pmpd_panelworkcard_list", 8101L));
        assertEquals(2, QueryServiceHelper.query("pmpd_panelworkcard_list", "id",
                new QFilter[]{new QFilter("executeworkpackmanage", "=", MANAGE)}).size());
    }

    @Test
    void panelAndSelectedInternalRowsGetWorkOrders() {
        assertTrue(JobCardData.runOnManage("generatepanelmroorder").isSuccess());
        DynamicObject panelRow = rows("entry_panel_jobcard").get(0);
        DynamicObject order = JobCardData.load("pom_mroorder", panelRow.getLong("panel_jobid"));
        // The order's id and bill number are written back into the first panel row, and the order
        // carries two panel definitions.
        assertEquals(order.getString("billno"), panelRow.getString("panel_jobno"));
        assertEquals(2, order.getDynamicObjectCollection("paneldefs").size());

        OperationResult none = JobCardData.runOnManage("generateinternalmroorder");
        // With no selectedEntryIds the run reports an error mentioning the job number.
        assertTrue(JobCardData.errors(none).contains("Job number"), JobCardData.errors(none));
        // Options go in as name, value pairs; here the value is a JSON array holding the single
        // internal row id 3000000301.
        assertTrue(JobCardData.runOnManage("generateinternalmroorder", "selectedEntryIds", "[3000000301]").isSuccess());
        DynamicObject internalRow = rows("entry_internal_jobcard").get(0);
        order = JobCardData.load("pom_mroorder", internalRow.getLong("internal_jobid"));
        assertEquals(order.getString("billno"), internalRow.getString("internal_jobno"));
        // The created order gets pageseq "1".
        assertEquals("1", order.getString("pageseq"));
    }

    @Test
    void refusedWorkOrdersAreReported() {
        // Replaces bill 8001 with execute org 9 and one panel row that has no work order yet.
        Host.loadData("{\"pmpd_exec_workpack_manage\": [{\"id\": 8001, \"executeorg\": 9, \"customer\": 2001, \"equipment\": 4001,"
                + " \"entry_panel_jobcard\": [{\"id\": 3000000201, \"panel_project\": 5001, \"panel_jobcard\": 7101}]}]}");
        OperationResult result = JobCardData.runOnManage("generatepanelmroorder");
        assertFalse(result.isSuccess());
        assertTrue(JobCardData.errors(result).contains("organization 9 not found"), JobCardData.errors(result));
        // No order id is written back for a refused order, so panel_jobid reads 0.
        assertEquals(0L, rows("entry_panel_jobcard").get(0).getLong("panel_jobid"));
    }
}
