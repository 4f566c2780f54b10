/*
 * Runs operations through the static run, errors and load helpers of WorkHourEstimateTest against
 * a store that is reset and reloaded from examples/workhours/data.json before each test. Each test
 * then checks which primary keys succeeded, the error text and the stored status. Every test
 * starts from the same fixture records: templates 1201 to 1203 and stage templates 701 and 702. An
 * archive or submit done in one test is therefore never seen by another.
 */
package kd.pmc.pmpd.opplugin.workinghours;

import static kd.pmc.pmpd.opplugin.workinghours.WorkHourEstimateTest.errors;
import static kd.pmc.pmpd.opplugin.workinghours.WorkHourEstimateTest.load;
import static kd.pmc.pmpd.opplugin.workinghours.WorkHourEstimateTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

/** Work-hour templates (pmpd_workhour_template) and stage templates (pmpd_stage_workhour). */
class WorkHourTemplateTest {
    @BeforeEach
    void setUp() throws Exception {
        // Host.reset must come before loadData so that records made by an earlier test, such as
        // the archived copy of 1201, are gone before the fixtures return.
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/workhours/data.json")));
    }

    @Test
    void submitChecksDatesAndIndustryAreaPairs() {
        // Both ids go through one submit call, and validation is applied per bill, so 1202 is
        // refused on its own while 1203 still succeeds.
        OperationResult result = run("submit", "pmpd_workhour_template", 1202L, 1203L);
        assertEquals(List.of(1203L), result.getSuccessPkIds());
        String errors = errors(result);
        assertTrue(errors.contains("“失效日期”需大于“生效日期”"), errors);
        assertTrue(errors.contains("行业L1：ELE ，工作区域：A1 系统存在该组合数据"), errors);
        // Only the bill that passed validation changes status: 1203 ends at B while the refused
        // 1202 stays at A.
        assertEquals("B", load(1203, "pmpd_workhour_template").getString("status"));
        assertEquals("A", load(1202, "pmpd_workhour_template").getString("status"));
    }

    @Test
    void archiveBumpsVersionAndKeepsCopy() {
        assertTrue(run("archive", "pmpd_workhour_template", 1201L).isSuccess());
        // Archiving keeps the live record under id 1201, raises its version from 1 to 2, sets
        // status D and clears auditor.
        DynamicObject live = load(1201, "pmpd_workhour_template");
        assertEquals(2, live.getInt("version"));
        assertEquals("D", live.getString("status"));
        assertNull(live.get("auditor"));
        // The copy is found by sourcebillid rather than by id; its number carries the suffix _1
        // matching the old version, it sits at status C, and it keeps the work-area rows.
        DynamicObject[] copies = BusinessDataServiceHelper.load("pmpd_workhour_template", "number, version, status, sourcebillid, workareas",
                new QFilter[]{new QFilter("sourcebillid", "=", 1201L)});
        assertEquals(1, copies.length);
        assertEquals("WT-1_1", copies[0].getString("number"));
        assertEquals(1, copies[0].getInt("version"));
        assertEquals("C", copies[0].getString("status"));
        assertEquals(1, copies[0].getDynamicObjectCollection("workareas").size());
    }

    @Test
    void unauditRefusesChangedAndReferencedTemplates() {
        OperationResult result = run("unaudit", "pmpd_workhour_template", 1201L);
        // The first unaudit is refused only because a change report references 1201; the whole
        // string is compared, so any extra message would fail the test.
        assertEquals("存在引用不能被反审核：[Work-hour template change report]的字段[Changed template]引用了此资料数据。\n", errors(result));
        run("archive", "pmpd_workhour_template", 1201L);
        // After archiving, a change exists, so unaudit is now refused on that ground and the
        // status stays D.
        assertTrue(errors(run("unaudit", "pmpd_workhour_template", 1201L)).contains("存在变更不能被反审核"));
        assertEquals("D", load(1201, "pmpd_workhour_template").getString("status"));
        // 1203 is neither changed nor referenced, so its unaudit succeeds, which shows that the
        // refusals above depend on the state of 1201.
        assertTrue(run("unaudit", "pmpd_workhour_template", 1203L).isSuccess());
    }

    @Test
    void stageTemplateSubmitNeedsAllStagesSummingToWhole() {
        // 702 fails twice on its first industry row, once for a stage row count that differs from
        // its stage count and once for shares not summing to 100%; both are reported, so
        // validation does not stop at the first fault.
        OperationResult result = run("submit", "pmpd_stage_workhour", 701L, 702L);
        assertEquals(List.of(701L), result.getSuccessPkIds());
        assertEquals("“Industry work hours”第1行，“Stage work hours”的行数需要等于“Stages”值。\n"
                + "“行业工时”第1行，“阶段工时”的工时占比之和需要等于100%。\n", errors(result));
    }
}
