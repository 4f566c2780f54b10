/*
 * Checks the work-hour estimate bill (pmpd_hour_estimate). Audit and unaudit copy hours to the
 * linked resource plan and clear them again, and template-generated and reported estimates are
 * refused. Standard hours are built from process plans, a template report switches estimates, and
 * a plan save re-estimates. Data is reloaded from the workhours example on a reset stub host
 * before each test, and some tests add records on top with Host.loadData. Hours are compared with
 * compareTo, so a difference in scale never fails a check.
 */
package kd.pmc.pmpd.opplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** Work-hour estimates (pmpd_hour_estimate) on examples/workhours/data.json. */
class WorkHourEstimateTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/workhours/data.json")));
    }

    /**
     * Runs an operation on stored bills, given as primary keys, with default options.
     */
    static OperationResult run(String op, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
    }

    static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Joins all messages with newlines so a test can search the whole set with contains.
     */
    static String errors(OperationResult result) {
        StringBuilder text = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(e -> text.append(e.getMessage()).append('\n'));
        return text.toString();
    }

    /**
     * compareTo ignores scale, so 20 and 20.00 both match "20"; the field name becomes the failure
     * message.
     */
    private static void assertHours(String expected, DynamicObject object, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(object.getBigDecimal(field)), field);
    }

    /** Also the write op's job: HE-1 is linked to plan 201, and its effective status is stored. */
    @Test
    void auditCopiesHoursToPlanAndUnauditClearsThem() {
        // Audit sets bill 101 to C with effective status 1 and links plan 201 to it. It copies
        // forecast hours 20, sale hours 25, the work-hour type and one row of each of the three
        // hour entries.
        assertTrue(run("audit", "pmpd_hour_estimate", 101L).isSuccess());
        DynamicObject bill = load(101, "pmpd_hour_estimate");
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("1", bill.getString("effectivestatus"));
        DynamicObject plan = load(201, "pmpd_resourceplan");
        assertEquals(101L, plan.getLong("estimatebill_id"));
        assertHours("20", plan, "forecasthours");
        assertHours("25", plan, "salehours");
        assertEquals("standard", plan.getString("workhourtype"));
        assertHours("11", plan.getDynamicObjectCollection("entry_workhour").get(0), "summary_workhour");
        assertHours("9", plan.getDynamicObjectCollection("entry_standard_workhour").get(0), "standard_workhour");
        assertHours("8", plan.getDynamicObjectCollection("entry_report_workhour").get(0), "report_workhour");

        // Unaudit sets effective status back to 0 and clears the link, the forecast hours and the
        // summary entry.
        assertTrue(run("unaudit", "pmpd_hour_estimate", 101L).isSuccess());
        assertEquals("0", load(101, "pmpd_hour_estimate").getString("effectivestatus"));
        plan = load(201, "pmpd_resourceplan");
        assertEquals(0L, plan.getLong("estimatebill_id"));
        assertHours("0", plan, "forecasthours");
        assertTrue(plan.getDynamicObjectCollection("entry_workhour").isEmpty());
    }

    @Test
    void templateBillsAndReportedEstimatesAreRefused() {
        // Bill 104 is refused with the template message and stays in A.
        OperationResult audit = run("audit", "pmpd_hour_estimate", 104L);
        assertFalse(audit.isSuccess());
        assertTrue(errors(audit).contains("模板变更生成的数据不允许"));
        assertEquals("A", load(104, "pmpd_hour_estimate").getString("billstatus"));

        // Only HE-3, a previous estimate of report TR-1, is refused; HE-1 in the same batch goes on.
        OperationResult unaudit = run("unaudit", "pmpd_hour_estimate", 101L, 103L);
        // Only 101 succeeds; the single message belongs to 103, which stays audited.
        assertEquals(List.of(101L), unaudit.getSuccessPkIds());
        assertEquals(1, unaudit.getAllErrorOrValidateInfo().size());
        assertTrue(errors(unaudit).contains("该估算单已关联模板影响报告"));
        assertEquals("C", load(103, "pmpd_hour_estimate").getString("billstatus"));
    }

    @Test
    void submitAndDelete() {
        // Submit moves 102 to B, and delete then removes it entirely.
        assertTrue(run("submit", "pmpd_hour_estimate", 102L).isSuccess());
        assertEquals("B", load(102, "pmpd_hour_estimate").getString("billstatus"));
        assertTrue(run("delete", "pmpd_hour_estimate", 102L).isSuccess());
        assertNull(load(102, "pmpd_hour_estimate"));
    }

    @Test
    void standardWorkHoursFromProcessPlans() {
        // Of three bills only 101 gets standard hours. The other two fail with two different
        // messages, each checked by substring.
        OperationResult result = run("getstandworkhour", "pmpd_hour_estimate", 101L, 102L, 103L);
        assertEquals(List.of(101L), result.getSuccessPkIds());
        assertTrue(errors(result).contains("无关联的项目"));
        assertTrue(errors(result).contains("“Stage work-hour template”为空"), errors(result));
        DynamicObject bill = load(101, "pmpd_hour_estimate");
        // Two rows are written, one per resulting industry.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("s_entryentity");
        assertEquals(2, rows.size());
        // ELE (10 + 5 hours, area A1) maps to level two ELE-CAB; STR has no mapping and stays itself.
        DynamicObject cab = rows.get(0);
        assertEquals(502L, cab.getLong("s_industry_id"));
        assertEquals(501L, cab.getLong("s_industryone_id"));
        // ELE's 10 + 5 routine hours plus 3 non-routine give a total of 18.
        assertHours("15", cab, "s_routineworkhour");
        assertHours("3", cab, "s_nonroutineworkhour");
        assertHours("18", cab, "s_totalhours");
        // The row has two stage rows, and the second takes 0.6.
        DynamicObjectCollection stages = cab.getDynamicObjectCollection("s_subentryentity_stage");
        assertEquals(2, stages.size());
        assertHours("0.6", stages.get(1), "s_stage_percentage");
        // The STR row keeps its own industry and is numbered 2.
        assertEquals(503L, rows.get(1).getLong("s_industry_id"));
        assertEquals(2, rows.get(1).getInt("seq"));
        // The bill totals cover both rows: 19 routine and 22 estimated hours.
        assertHours("19", bill, "totalroutworkhour");
        assertHours("22", bill, "totalestimateworkhour");
    }

    @Test
    void standardWorkHoursNeedWorkOrdersAndProcessHours() {
        // Adds project 302 and published plan 202 linked to it, so bill 102 gets past the project
        // check and the first run fails at a later step.
        Host.loadData("{\"pmpd_project\": [{\"id\": 302, \"number\": \"PRJ-2\"}],"
                + "\"pmpd_resourceplan\": [{\"id\": 202, \"billno\": \"RP-2\", \"pulishstatus\": \"1\", \"entry_project\": [{\"id\": 2021, \"projcet\": 302}]}]}");
        OperationResult result = run("getstandworkhour", "pmpd_hour_estimate", 102L);
        assertTrue(errors(result).contains("数据与"), errors(result));
        // Adds a work pack for project 302 with one job row. The next run fails on empty data
        // further on and writes no rows.
        Host.loadData("{\"pmpd_exec_workpack\": [{\"id\": 403, \"project\": 302, \"entryentity\": [{\"id\": 4031, \"jobid\": 903}]}]}");
        result = run("getstandworkhour", "pmpd_hour_estimate", 102L);
        assertTrue(errors(result).contains("数据为空"), errors(result));
        assertTrue(load(102, "pmpd_hour_estimate").getDynamicObjectCollection("s_entryentity").isEmpty());
    }

    @Test
    void templateReportSupersedesPreviousAndAuditsCurrentEstimates() {
        // Auditing template report 1101 sets the previous estimate 103 to status 2 and audits the
        // current estimate 104. Bill 104 then becomes plan 201's estimate.
        assertTrue(run("audit", "pmpd_template_report", 1101L).isSuccess());
        assertEquals("2", load(103, "pmpd_hour_estimate").getString("effectivestatus"));
        DynamicObject current = load(104, "pmpd_hour_estimate");
        assertEquals("C", current.getString("billstatus"));
        assertEquals("1", current.getString("effectivestatus"));
        assertEquals(104L, load(201, "pmpd_resourceplan").getLong("estimatebill_id"));
    }

    /** The plan save reaches mmc/pmpd WorkingHourService.reestimate for plans whose repair cycle changed. */
    @Test
    void planSaveReestimatesItsEstimates() {
        // Saves an in-memory plan 201 whose repair cycle is now 5, with default options.
        DynamicObject[] plans = Host.bills("pmpd_resourceplan", "[{\"id\": 201, \"workrepaircycle\": 5}]");
        assertTrue(OperationServiceHelper.executeOperate("save", "pmpd_resourceplan", plans, OperateOption.create()).isSuccess());
        // HE-1 gets its standard hours; the audited HE-3 is written back to the plan.
        assertHours("22", load(101, "pmpd_hour_estimate"), "totalestimateworkhour");
        DynamicObject plan = load(201, "pmpd_resourceplan");
        assertEquals(103L, plan.getLong("estimatebill_id"));
        assertHours("18", plan, "forecasthours");
    }
}
