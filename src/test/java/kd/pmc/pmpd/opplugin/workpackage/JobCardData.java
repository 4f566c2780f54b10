package kd.pmc.pmpd.opplugin.workpackage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** The example data of the job card jobs (examples/jobcards) and how the tests run them. */
final class JobCardData {
    static final long WP1 = 3000000001L, WP2 = 3000000002L, WP3 = 3000000003L, WP4 = 3000000004L, MANAGE = 8001L;

    private JobCardData() {
    }

    static void load() {
        Host.reset();
        try {
            Host.loadData(new String(Files.readAllBytes(Paths.get("examples/jobcards/data.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs OP on the stored bills with these ids; options as name, value pairs. */
    static OperationResult run(String op, String entity, Object[] ids, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    /** Runs OP on the management bill as its form hands it in (the whole bill), with options. */
    static OperationResult runOnManage(String op, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return OperationServiceHelper.executeOperate(op, "pmpd_exec_workpack_manage",
                Host.bills("pmpd_exec_workpack_manage", "[{\"id\": " + MANAGE + "}]"), option);
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** All error messages of a result, joined. */
    static String errors(OperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        result.getAllErrorOrValidateInfo().forEach(info -> text.append('|').append(info.getMessage()));
        return text.toString();
    }
}
