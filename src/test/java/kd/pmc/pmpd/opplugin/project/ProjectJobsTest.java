/*
 * Runs operations and conversions on similar projects, project meetings and project tasks over
 * examples/projects/data.json. Each test checks per-bill outcomes: which pk ids succeed, which pk
 * an error belongs to, and the stored status or copied rows afterwards.
 */
package kd.pmc.pmpd.opplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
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

/** Similar-project schemes, project meetings and their teams, on examples/projects/data.json. */
class ProjectJobsTest {
    /**
     * Resetting before each load matters because audit, unaudit and push change the seeded
     * meetings.
     */
    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/projects/data.json")));
    }

    /**
     * Runs one operation over all given ids in a single call, so the result reports success and
     * errors per bill.
     */
    private static OperationResult run(String op, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Submitting 101 and 102 together lets only 101 through; the single error carries pk 102, and
     * statuses "B" and "A" show that the refused bill is left as it was.
     */
    @Test
    void submitRefusesScoreLineAboveUsableAndHoldScores() {
        OperationResult result = run("submit", "pmpd_similarproject", 101L, 102L);
        assertEquals(List.of(101L), result.getSuccessPkIds());
        assertEquals(102L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("B", load(101, "pmpd_similarproject").getString("status"));
        assertEquals("A", load(102, "pmpd_similarproject").getString("status"));
    }

    /**
     * Auditing meeting 201 adds exactly one entry row to record 31 of pmbd_enterprisehmrespo, with
     * meetingid 201, teamid 2011 and role 21, while record 32 keeps no rows.
     */
    @Test
    void auditCopiesAddedMembersIntoThePool() {
        assertEquals(List.of(201L), run("audit", "pmpd_projectmeeting", 201L).getSuccessPkIds());
        DynamicObjectCollection teams = load(31, "pmbd_enterprisehmrespo").getDynamicObjectCollection("entryentity");
        assertEquals(1, teams.size());
        assertEquals(201L, teams.get(0).getLong("meetingid"));
        assertEquals(2011L, teams.get(0).getLong("teamid"));
        assertEquals(21L, teams.get(0).getLong("role.id"));
        assertEquals(0, load(32, "pmbd_enterprisehmrespo").getDynamicObjectCollection("entryentity").size());
    }

    /**
     * Of meetings 202 and 203, only 203 is unaudited and stored as "A"; the error belongs to 202.
     */
    @Test
    void unauditRefusedOnceATaskWasPushed() {
        OperationResult result = run("unaudit", "pmpd_projectmeeting", 202L, 203L);
        assertEquals(List.of(203L), result.getSuccessPkIds());
        assertEquals(202L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("A", load(203, "pmpd_projectmeeting").getString("billstatus"));
    }

    /**
     * Pushing meeting 203 to a task maps project 41 and the name "Kick-off"; after the push,
     * unauditing 203 fails, as it did for 202.
     */
    @Test
    void pushToTaskMapsTheMeetingAndIsLinked() {
        List<DynamicObject> tasks = Host.convert("pmpd_projectmeeting", "pmpd_projecttask", new Object[]{203L}, OperateOption.create());
        DynamicObject task = load((Long) tasks.get(0).getPkValue(), "pmpd_projecttask");
        assertEquals(41L, task.getLong("project.id"));
        assertEquals("Kick-off", task.getString("name"));
        assertFalse(run("unaudit", "pmpd_projectmeeting", 203L).isSuccess());
    }
}
