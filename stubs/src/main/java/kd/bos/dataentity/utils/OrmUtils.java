// Stand-in of the host API (kd.bos): ORM helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(type, dataEntity);
    }
}
