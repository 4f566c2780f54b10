/*
 * Exercises save, delete, cancelworkorder and generateexecworkpack on execute work packages, along
 * with the save of their version reports. Each test starts from examples/workpack/data.json after
 * a Host reset. Bills to save are built by Host.bills from JSON files in the same folder. run
 * falls back to a fresh OperateOption when given null, and an importtype of "new" puts save into
 * import mode. entry and reportRow read stored rows back by position, so row order in the fixtures
 * matters.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** Execute work packages (pmpd_exec_workpack) and their version reports, on examples/workpack/data.json. */
class ExecuteWorkPackTest {
    private static final String PACK = "pmpd_exec_workpack";
    private static final String REPORT = "pmpd_workpack_versionrpt";
    /**
     * A0 and A1 are supplements 0 and 1 of pack WP-A, and B0 and B2 are supplements of one pack
     * that are not adjacent, which the delete and cancel tests rely on.
     */
    private static final long A0 = 3100000001L, A1 = 3100000002L, B0 = 3100000003L, B2 = 3100000006L, C0 = 3100000004L;

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/workpack/data.json")));
    }

    private static OperationResult run(String op, String entity, OperateOption option, Object... items) {
        // A null option becomes a fresh one, so callers pass null when they need no operation
        // variable.
        return OperationServiceHelper.executeOperate(op, entity, items, option == null ? OperateOption.create() : option);
    }

    private static OperationResult save(String entity, String billsFile, OperateOption option) throws Exception {
        // The cast to Object[] makes the array itself the varargs list, one item per bill, rather
        // than a single item holding the array.
        return run("save", entity, option, (Object[]) Host.bills(entity, Files.readString(Path.of("examples/workpack/" + billsFile))));
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    private static DynamicObject entry(long packId, int index) {
        return BusinessDataServiceHelper.loadSingle(packId, PACK).getDynamicObjectCollection("entryentity").get(index);
    }

    private static DynamicObject reportRow(long reportId, int index) {
        // Only the first outer entry row of the report is read; index selects among its subentry
        // rows.
        return BusinessDataServiceHelper.loadSingle(reportId, REPORT).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(index);
    }

    private static List<DynamicObject> packs(String name) {
        // Packs are matched by name, which several supplements can share, so a list is returned;
        // an empty list means nothing was saved.
        return QueryServiceHelper.query(PACK, "id, supplement, project, contractno", new QFilter[]{new QFilter("name", "=", name)});
    }

    @Test
    void saveRefusesRepeatedCodesUnknownRevisionsAndBlankCodesOfKnownCards() throws Exception {
        // The file has three faults, reported on rows 2, 3 and 4 with card codes C-800, C-999 and
        // C-100. Exactly three messages and no stored WP-D show that the whole bill is refused,
        // not just its bad rows.
        OperationResult result = save(PACK, "save-refused.json", null);
        assertFalse(result.isSuccess());
        String messages = messages(result);
        assertEquals(3, result.getAllErrorOrValidateInfo().size(), messages);
        assertTrue(messages.contains("第2行") && messages.contains("C-800"), messages);
        assertTrue(messages.contains("第3行") && messages.contains("C-999"), messages);
        assertTrue(messages.contains("第4行") && messages.contains("C-100"), messages);
        assertTrue(packs("WP-D").isEmpty());
    }

    @Test
    void saveGivesRevisionRowsTheJobOfTheRowTheyReplace() throws Exception {
        OperationResult result = save(PACK, "save-revision.json", null);
        assertTrue(result.isSuccess(), messages(result));
        // Row 0 takes over the job id, job number and job card of the row it replaces, while row 1
        // gets no job and keeps jobid 0.
        long id = (Long) result.getSuccessPkIds().get(0);
        assertEquals(9100000002L, entry(id, 0).getLong("jobid"));
        assertEquals("P010002A", entry(id, 0).getString("jobno"));
        assertEquals(7003L, entry(id, 0).getLong("jobcard_id"));
        assertEquals(0L, entry(id, 1).getLong("jobid"));
    }

    @Test
    void saveOfAChangedCardVersionUpdatesTheVersionReport() throws Exception {
        assertTrue(save(PACK, "save-version.json", null).isSuccess());
        // Report 3200000001 is updated in place: its first subentry row takes the new card version
        // R2, while the second keeps R1.
        assertEquals("R2", reportRow(3200000001L, 0).getString("customer_jobcardversion"));
        assertEquals("R1", reportRow(3200000001L, 1).getString("customer_jobcardversion"));
    }

    @Test
    void importedSaveNumbersSupplementsFillsTheProjectAndWritesVersionReports() throws Exception {
        OperateOption option = OperateOption.create();
        // Without importtype "new", save would not number supplements, fill in the project and
        // contract, or write a version report for each saved pack.
        option.setVariableValue("importtype", "new");
        OperationResult result = save(PACK, "save-import.json", option);
        assertTrue(result.isSuccess(), messages(result));
        List<String> supplements = result.getSuccessPkIds().stream()
                .map(pk -> BusinessDataServiceHelper.loadSingle(pk, PACK).getString("supplement")).collect(Collectors.toList());
        assertEquals(List.of("2", "3", "0"), supplements);
        for (Object pk : result.getSuccessPkIds()) {
            DynamicObject pack = BusinessDataServiceHelper.loadSingle(pk, PACK);
            assertEquals(5000000001L, pack.getLong("project_id"));
            assertEquals("SC-001", pack.getString("contractno"));
            assertTrue(QueryServiceHelper.exists(REPORT, new QFilter[]{new QFilter("workpack", "=", pk)}));
        }
        // queryOne returns a single row holding only the requested nested field, so getLong(0)
        // reads the work order of the first report row.
        DynamicObject report = QueryServiceHelper.queryOne(REPORT, "entryentity.subentryentity.workorder",
                new QFilter[]{new QFilter("workpack", "=", result.getSuccessPkIds().get(0))});
        assertEquals(9100000003L, report.getLong(0));
    }

    @Test
    void importedSupplementsFollowTheHighestStoredOneAndEarlierPacksOfTheBatch() {
        // WP-A-0 gets a row newer than those of WP-A-1.
        DynamicObject a0 = BusinessDataServiceHelper.loadSingle(A0, PACK);
        // A row added to supplement 0 makes it the pack with the latest rows. The import must
        // still number WP-A from the highest stored supplement, 1, and not from the pack touched
        // last.
        DynamicObject row = a0.getDynamicObjectCollection("entryentity").addNew();
        row.set("id", 3100000099L);
        row.set("customer_jobcardno", "C-990");
        SaveServiceHelper.save(new DynamicObject[]{a0});
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "new");
        // Template for one bill: %d fills the card number (C-991 to C-993), and the name plus the
        // closing brace are appended per bill.
        String pack = "{\"manageid\": 8000000001, \"entryentity\": [{\"customer_jobcardno\": \"C-99%d\", \"customer_jobcardversion\": \"R1\"}], \"name\": ";
        OperationResult result = run("save", PACK, option, (Object[]) Host.bills(PACK, "[" + String.format(pack, 1) + "\"WP-A\"},"
                + String.format(pack, 2) + "\"WP-F\"}," + String.format(pack, 3) + "\"WP-F\"}]"));
        assertTrue(result.isSuccess(), messages(result));
        List<String> supplements = result.getSuccessPkIds().stream()
                .map(pk -> BusinessDataServiceHelper.loadSingle(pk, PACK).getString("supplement")).collect(Collectors.toList());
        // WP-A continues at 2 after its stored supplements 0 and 1. The two WP-F bills start at 0
        // and 1, the second following the earlier pack of the same batch.
        assertEquals(List.of("2", "0", "1"), supplements);
        // The project is also filled on the last pack, whose name first appears within the batch.
        assertEquals(5000000001L, BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(2), PACK).getLong("project_id"));
    }

    @Test
    void deleteTakesTheNewestSupplementsFirstAndRemovesTheirVersionReports() {
        // Deleting supplement 0 while 1 exists is refused. B0 with B2 is refused as
        // non-consecutive, and B0 is kept. A1 is deleted together with report 3200000002, while
        // report 3200000001 stays.
        assertTrue(messages(run("delete", PACK, null, A0)).contains("请先删除最大"));
        OperationResult gap = run("delete", PACK, null, B0, B2);
        assertTrue(messages(gap).contains("不连续"), messages(gap));
        assertNotNull(BusinessDataServiceHelper.loadSingle(B0, PACK));
        assertTrue(run("delete", PACK, null, A1).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(A1, PACK));
        assertNull(BusinessDataServiceHelper.loadSingle(3200000002L, REPORT));
        assertNotNull(BusinessDataServiceHelper.loadSingle(3200000001L, REPORT));
    }

    @Test
    void cancelDeletesTheWorkOrdersAndReturnsThePackagesToPrepare() {
        // WP-A-0's second row has no work order: the rows after it are cancelled all the same.
        OperationResult result = run("cancelworkorder", PACK, null, A0, A1, B0);
        assertTrue(result.isSuccess(), messages(result));
        // An empty filter array matches every order, so this checks that all pom_mroorder records
        // were removed.
        assertTrue(QueryServiceHelper.query("pom_mroorder", "id", new QFilter[0]).isEmpty());
        DynamicObject a0 = BusinessDataServiceHelper.loadSingle(A0, PACK);
        assertEquals("A", a0.getString("billstatus"));
        assertEquals("prepare", a0.getString("datastatus"));
        // A0 returns to billstatus A and prepare, its work-order range is cleared, and row 2 loses
        // both its job id and its pagination.
        assertTrue(StringUtils.isEmpty(a0.getString("workorder_range")));
        assertEquals(0L, entry(A0, 2).getLong("jobid"));
        assertTrue(StringUtils.isEmpty(entry(A0, 2).getString("pagination")));
        // the revision row that carried WP-A-0's first work order loses it too
        assertEquals(0L, entry(A1, 1).getLong("jobid"));
        // The report row that pointed at the cancelled order is reset to 0, and no pagination
        // selector record is left.
        assertEquals(0L, reportRow(3200000001L, 0).getLong("workorder_id"));
        assertFalse(QueryServiceHelper.exists("pmpd_pagination_selector", new QFilter[0]));
    }

    @Test
    void cancelRefusesGapsOlderNumbersPackagesWithoutOrdersAndAFailedRemoteDelete() {
        // Each refusal is found by a fragment of its message: A0 with B0 together, A1 alone, and
        // C0, whose message contains "数据为空".
        assertTrue(messages(run("cancelworkorder", PACK, null, A0, B0)).contains("断号"));
        assertTrue(messages(run("cancelworkorder", PACK, null, A1)).contains("最大"));
        assertTrue(messages(run("cancelworkorder", PACK, null, C0)).contains("数据为空"));
        // Deleting order 9100000004 beforehand makes the delete inside cancel fail. The message
        // names that id, and B0's row keeps its jobid, so nothing is written back on failure.
        DeleteServiceHelper.delete("pom_mroorder", new QFilter[]{new QFilter("id", "=", 9100000004L)});
        OperationResult failed = run("cancelworkorder", PACK, null, B0);
        assertTrue(messages(failed).contains("9100000004"), messages(failed));
        assertEquals(9100000004L, entry(B0, 0).getLong("jobid"));
    }

    @Test
    void versionReportSaveStampsWhoChangedAProcessingResult() throws Exception {
        assertTrue(save(REPORT, "versionrpt.json", null).isSuccess());
        // Only row 1, whose processing result changed, is stamped with modifier 1 and a modify
        // time; row 0 keeps modifier 0.
        assertEquals(1L, reportRow(3200000001L, 1).getLong("modifier_id"));
        assertNotNull(reportRow(3200000001L, 1).getDate("modifydatetime"));
        assertEquals(0L, reportRow(3200000001L, 0).getLong("modifier_id"));
    }

    @Test
    void generateCopiesContractPackagesAndReportsNestedSaveErrorsOnTheirSource() {
        // 3400000002 fails inside the nested save, and its single error is attached to that source
        // id, not to the pack that was never saved. No CWP-2 pack remains, while CWP-1 is created.
        OperationResult result = run("generateexecworkpack", "pmpd_contract_workpack", null, 3400000001L, 3400000002L);
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(3400000002L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertTrue(packs("CWP-2").isEmpty());
        // packs returns a query row, so the pack is reloaded as a full bill before its entry rows
        // are read.
        DynamicObject pack = BusinessDataServiceHelper.loadSingle(packs("CWP-1").get(0).get("id"), PACK);
        assertEquals(5000000001L, pack.getLong("project_id"));
        assertEquals("contract", pack.getString("source"));
        assertEquals("open", pack.getString("datastatus"));
        assertEquals("C-800", pack.getDynamicObjectCollection("entryentity").get(1).getString("customer_jobcardno"));
    }
}
