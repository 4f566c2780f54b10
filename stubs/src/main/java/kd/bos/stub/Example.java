// Part of the host stand-in: the host's part of running a job, from the command line.
//   --data DATA.json [--user ID] op ENTITY OPKEY IDS|@BILLS.json [name=value ...]
//   --data DATA.json [--user ID] convert SOURCE TARGET IDS [name=value ...]
// A value written @FILE is read from that file.
// It prints the operation result and then, as JSON, every stored record the run created, changed or deleted.
package kd.bos.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        Host.reset();
        int i = 0;
        while (i < args.length && args[i].startsWith("--")) {
            if ("--data".equals(args[i])) {
                Host.loadData(read(args[i + 1]));
            } else if ("--user".equals(args[i])) {
                RequestContext.get().setCurrUserId(Long.parseLong(args[i + 1]));
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
            i += 2;
        }
        DynamicObject user = Metadata.exists("bos_user") ? Store.load("bos_user", RequestContext.get().getCurrUserId()) : null;
        if (user != null) {
            RequestContext.get().setUserName(user.getString("name"));
        }
        if (args.length - i < 4) {
            System.err.println("usage: [--data DATA.json] [--user ID] op ENTITY OPKEY IDS|@BILLS.json [name=value ...]"
                    + " | convert SOURCE TARGET IDS [name=value ...]");
            System.exit(2);
        }
        OperateOption option = OperateOption.create();
        for (int j = i + 4; j < args.length; j++) {
            int eq = args[j].indexOf('=');
            String value = args[j].substring(eq + 1);
            // name=@FILE takes the value from a file (JSON values, say)
            option.setVariableValue(args[j].substring(0, eq), value.startsWith("@") ? read(value.substring(1)).trim() : value);
        }
        if ("op".equals(args[i])) {
            String entity = args[i + 1];
            String items = args[i + 3];
            OperationResult result = items.startsWith("@")
                    ? OperationServiceHelper.executeOperate(args[i + 2], entity, Host.bills(entity, read(items.substring(1))), option)
                    : OperationServiceHelper.executeOperate(args[i + 2], entity, ids(items), option);
            System.out.println("success: " + result.isSuccess());
            if (result.getMessage() != null) {
                System.out.println("message: " + result.getMessage());
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                String billNo = info instanceof OperateErrorInfo ? ((OperateErrorInfo) info).getBillNo() : null;
                DynamicObject bill = billNo == null ? Store.raw(entity, info.getPkValue()) : null;
                String billNoField = Metadata.get(entity).getBillNo();
                if (bill != null && billNoField != null) {
                    billNo = bill.getString(billNoField);
                }
                Object shown = billNo == null ? info.getPkValue() : billNo;
                // an error of the whole operation (an exception) names no bill
                System.out.println("error" + (shown == null ? "" : " [" + shown + "]") + ": " + info.getMessage());
            }
        } else if ("convert".equals(args[i])) {
            List<DynamicObject> targets = Host.convert(args[i + 1], args[i + 2], ids(args[i + 3]), option);
            System.out.println("converted: " + targets.size());
        } else {
            throw new IllegalArgumentException("Unknown command " + args[i]);
        }
        System.out.println(Host.changes());
    }

    private static Object[] ids(String text) {
        List<Object> ids = new ArrayList<>();
        for (String id : text.split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }
        return ids.toArray();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
