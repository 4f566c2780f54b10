/*
 * Base for the pre-sales tests. Before each test it clears the host and stores
 * examples/pmps/data.json. Its helpers run operations either on stored bill ids or on bills handed
 * in as JSON, then read bills back by id.
 */
package kd.pmc.pmps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** Stores the pre-sales example data (examples/pmps/data.json) before each test. */
public abstract class PmpsTestBase {
    @BeforeEach
    void loadExample() throws IOException {
        // The reset comes before loading, so records written by an earlier test cannot leak into
        // the next.
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/pmps/data.json")));
    }

    protected static OperationResult op(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }

    /** Runs the operation on bills as a form hands them in (a JSON array). */
    protected static OperationResult form(String entity, String opKey, String bills) {
        // Unlike op, the bills come from the JSON as a form would send them, so they need not be
        // stored before the call.
        return OperationServiceHelper.executeOperate(opKey, entity, Host.bills(entity, bills), OperateOption.create());
    }

    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    protected static String firstError(OperationResult result) {
        // Takes only the first message and throws IndexOutOfBoundsException when there is none, so
        // use it on results expected to fail.
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }
}
