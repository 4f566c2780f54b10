/*
 * Exercises the save, submit and audit operations of pmbd_hrplanning on data loaded from
 * examples/projects/data.json. Each test switches the current user on the request context before
 * running an operation, to check who may run it and what the stored bill looks like afterwards.
 */
package kd.pmc.pmbd.opplugin.humanresources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** Project human-resource planning, on examples/projects/data.json. */
class HumanResourcePlanningTest {
    /**
     * Resetting before each load gives every test the same data, since the tests change the status
     * of bills 401 and 402.
     */
    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/projects/data.json")));
    }

    /**
     * Both id and name are set because the refusal messages are checked by the user's name.
     */
    private static void user(long id, String name) {
        RequestContext.get().setCurrUserId(id);
        RequestContext.get().setUserName(name);
    }

    /**
     * Reads billstatus fresh from the store; the tests see "A" before submit, "B" after submit and
     * "C" after audit.
     */
    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmbd_hrplanning").getString("billstatus");
    }

    /**
     * As user 13, saving the bills from hrplanning.json succeeds only for 401 yet yields two
     * messages: the first names the user and the second contains "2". The first entry row of 401
     * is then stored with two subentry rows.
     */
    @Test
    void saveByRoleAdministratorAndPersonRowsChecked() throws IOException {
        user(13, "Wang Wu");
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmbd_hrplanning",
                Host.bills("pmbd_hrplanning", Files.readString(Path.of("examples/projects/hrplanning.json"))), OperateOption.create());
        assertEquals(List.of(401L), result.getSuccessPkIds());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("Wang Wu"));
        assertTrue(result.getAllErrorOrValidateInfo().get(1).getMessage().contains("2"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(401L, "pmbd_hrplanning")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").size());
    }

    /**
     * User 14 is refused with the exact message and 401 stays "A"; user 12 then submits it and it
     * moves to "B".
     */
    @Test
    void guardedOperationOnlyForCreatorOrAdministrator() {
        user(14, "Zhao Liu");
        OperationResult refused = OperationServiceHelper.executeOperate("submit", "pmbd_hrplanning", new Object[]{401L}, OperateOption.create());
        assertEquals("用户【Zhao Liu】不是负责人,不允许Submit。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("A", status(401));
        user(12, "Li Si");
        assertTrue(OperationServiceHelper.executeOperate("submit", "pmbd_hrplanning", new Object[]{401L}, OperateOption.create()).isSuccess());
        assertEquals("B", status(401));
    }

    /**
     * User 11 audits bill 402, which moves it to "C".
     */
    @Test
    void auditByCreator() {
        user(11, "Zhang San");
        assertTrue(OperationServiceHelper.executeOperate("audit", "pmbd_hrplanning", new Object[]{402L}, OperateOption.create()).isSuccess());
        assertEquals("C", status(402));
    }
}
