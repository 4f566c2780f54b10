// Stand-in of the host API (kd.bos): copies a DynamicObject (entries included) as a new object.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.Store;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        // Copies all properties despite onlyDbProperty; the platform then copies only stored ones.
        DynamicObject copy = Store.copy((DynamicObject) dataEntity, 1);
        copy.getDataEntityState().setFromDatabase(false);
        if (clearPrimaryKeyValue) {
            Store.clearKeys(copy);
        }
        return copy;
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        return clone(dataEntity);
    }
}
