// Stand-in of the host API (kd.bos): the handle of a transaction opened by TX.required.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final TXHandle outer;
    private final Map<String, LinkedHashMap<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(TXHandle outer, Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        this.outer = outer;
        this.snapshot = snapshot;
    }

    /**
     * Marks a rollback that restores an in-memory store snapshot, not a database transaction.
     */
    public void markRollback() {
        rollback = true;
    }

    boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.closed(this, outer, snapshot);
    }
}
