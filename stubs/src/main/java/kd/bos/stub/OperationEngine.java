// Part of the host stand-in: runs an operation the schema declares, as the host does (plug-ins, validators, phases).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;

public final class OperationEngine {
    private OperationEngine() {
    }

    /** The schema's declaration of an operation of an entity, or null. */
    public static JSONObject operation(MainEntityType type, String opKey) {
        JSONArray operations = type.getSchema().getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            if (opKey.equals(operations.getJSONObject(i).getString("key"))) {
                return operations.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs OPKEY on ENTITY for the stored bills with the given ids, or for the given bills (DynamicObjects). */
    public static OperationResult execute(String opKey, String entity, Object[] items, OperateOption option) {
        MainEntityType type = Metadata.get(entity);
        OperationResult result = new OperationResult();
        JSONObject op = operation(type, opKey);
        if (op == null) {
            result.addErrorInfo(new OperateErrorInfo("operation", "Entity " + entity + " has no operation " + opKey, ErrorLevel.Error, null));
            return result;
        }
        option = option == null ? OperateOption.create() : option;
        Map<String, Object> meta = new LinkedHashMap<>(op);
        meta.putIfAbsent("type", "donothing");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : list(op, "plugins")) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance(name.toString());
            plugin.setContext(type, meta, option, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof DynamicObject) {
                bills.add((DynamicObject) item);
                continue;
            }
            DynamicObject bill = Store.load(entity, item);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo("notfound", "No " + entity + " with id " + item, ErrorLevel.Error, item));
                continue;
            }
            List<String> fields = new ArrayList<>(prepare.getFieldKeys());
            if (type.getBillNo() != null) {
                fields.add(type.getBillNo());
            }
            if (type.getBillStatus() != null) {
                fields.add(type.getBillStatus());
            }
            bills.add(Loader.select(bill, fields));
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            valid.add(new ExtendedDataEntity(bills.get(i), i, 0));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addValidators);
        }
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        for (Object name : list(op, "validators")) {
            validators.add((AbstractValidator) instance(name.toString()));
        }
        Set<Integer> failed = new HashSet<>();
        BeforeOperationArgs before;
        try {
            for (AbstractValidator validator : validators) {
                validator.setEntityKey(entity);
                validator.setOperateKey(opKey);
                validator.setOperationName(op.getString("name") == null ? opKey : op.getString("name"));
                validator.setOption(option);
                validator.setValidateContext(new ValidateContext(type));
                validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
                validator.initializeConfiguration();
                validator.validate();
                result.getValidateResult().addValidateError(validator.getClass().getName(), validator.getValidateResult());
                for (ValidationErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                    if (info.getLevel() != ErrorLevel.Warning) {
                        failed.add(info.getDataEntityIndex());
                    }
                }
            }
            valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
            if (valid.isEmpty()) {
                return result;
            }
            before = new BeforeOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
            }
        } catch (RuntimeException e) {
            // a validator or a plug-in that throws before the transaction ends the operation as failed
            return failed(result, e);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            if (before.getCancelMessage() != null) {
                result.setMessage(before.getCancelMessage());
            }
            return result;
        }
        if ("save".equals(meta.get("type"))) {
            for (ExtendedDataEntity one : valid) {
                Store.giveIds(one.getDataEntity());
            }
        }
        // The stub rolls back by restoring the store to the state it saves here, after ids are
        // given; the host instead rolls back the database transaction that its transaction phase
        // runs in.
        Map<String, LinkedHashMap<Object, DynamicObject>> snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            work(type, meta.get("type").toString(), valid);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.rollbackOperation(new RollbackOperationArgs(opKey, valid));
            }
            return failed(result, e);
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        List<Object> pks = new ArrayList<>();
        for (ExtendedDataEntity one : valid) {
            pks.add(one.getBillPkId());
        }
        if (result.getBillCount() == 0) {
            // unless a plug-in counted and listed what it handled itself (rows, for example)
            result.setSuccessPkIds(pks);
            result.setBillCount(bills.size());
        }
        return result;
    }

    private static OperationResult failed(OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.addErrorInfo(new OperateErrorInfo("exception", e.getMessage() == null ? e.toString() : e.getMessage(), ErrorLevel.Error, null));
        return result;
    }

    /** The operation's own work, by its type. */
    private static void work(MainEntityType type, String opType, List<ExtendedDataEntity> bills) {
        String status = type.getBillStatus();
        for (ExtendedDataEntity one : bills) {
            DynamicObject bill = one.getDataEntity();
            switch (opType) {
                case "save":
                    Store.save(bill);
                    break;
                case "submit":
                case "audit":
                case "unsubmit":
                case "unaudit":
                    if (status != null) {
                        bill.set(status, "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "A");
                    }
                    Store.save(bill);
                    break;
                case "delete":
                    Store.delete(type.getName(), bill.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }

    static List<Object> list(JSONObject json, String name) {
        JSONArray array = json.getJSONArray(name);
        return array == null ? new ArrayList<>() : new ArrayList<>(array);
    }

    static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
