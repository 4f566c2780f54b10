package kd.pmc.pmpd.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

/**
 * Helpers for work packages saved by an import.
 */
public final class WorkPackImportUtils {

    /** The option variable an import sets on the save it runs. */
    public static final String IMPORT_TYPE = "importtype";

    private WorkPackImportUtils() {
    }

    /** Whether the operation runs for an import. */
    public static boolean isFromImport(OperateOption option) {
        return option != null && StringUtils.isNotBlank(option.getVariableValue(IMPORT_TYPE, ""));
    }

    /** Per name, the highest supplement number of the work packages of one management bill. */
    public static Map<String, Integer> getName2MaxSupplementNo(String entityKey, long manageId, Set<String> names) {
        Map<String, Integer> result = new HashMap<>(16);
        QFilter[] filters = {new QFilter("manageid", "=", manageId), new QFilter("name", "in", names)};
        for (DynamicObject row : QueryServiceHelper.query(entityKey, "name, supplement", filters)) {
            int supplement = ObjectConverterWrapper.getInt(row.get("supplement"));
            result.merge(row.getString("name"), supplement, Math::max);
        }
        return result;
    }
}
