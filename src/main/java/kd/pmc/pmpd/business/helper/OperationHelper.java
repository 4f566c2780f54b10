package kd.pmc.pmpd.business.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Builds the error entries that operation plug-ins add to their operation result.
 */
public final class OperationHelper {

    private OperationHelper() {
    }

    /** An error bound to one bill. */
    public static OperateErrorInfo buildSingleErrorInfo(ExtendedDataEntity extendedDataEntity, String message) {
        ValidationErrorInfo errorInfo = new ValidationErrorInfo();
        errorInfo.setPkValue(extendedDataEntity.getBillPkId());
        errorInfo.setDataEntityIndex(extendedDataEntity.getDataEntityIndex());
        errorInfo.setErrorCode("OperationHelper");
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(message);
        return errorInfo;
    }

    /** An error bound to one bill of a batch: the message names the operation that failed. */
    public static OperateErrorInfo buildMultiErrorInfo(ExtendedDataEntity extendedDataEntity, String operationName, String message) {
        return buildSingleErrorInfo(extendedDataEntity, String.format(
                ResManager.loadKDString("%1$s失败：%2$s", "OperationHelper_0", "mmc-pmpd-business"), operationName, message));
    }

    /** The operation's display name (in the current language) from its metadata; its key when it has none. */
    public static String getOperationName(Map<String, Object> operateMeta) {
        Object name = operateMeta.get("name");
        if (name instanceof Map) {
            Map<?, ?> names = (Map<?, ?>) name;
            Object local = names.get(RequestContext.get().getLang().toString());
            name = local != null || names.isEmpty() ? local : names.values().iterator().next();
        }
        if (name == null || name.toString().isEmpty()) {
            name = operateMeta.get("key");
        }
        return name == null ? "" : name.toString();
    }
}
