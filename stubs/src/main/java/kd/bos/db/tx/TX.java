// Stand-in of the host API (kd.bos): a transaction on the stand-in's store. The outermost one keeps a
// snapshot of the store and restores it when it closes marked for rollback; inner ones join it.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required(String name) {
        TXHandle outer = CURRENT.get();
        TXHandle handle = new TXHandle(outer, outer == null ? Store.snapshot() : null);
        CURRENT.set(handle);
        return handle;
    }

    static void closed(TXHandle handle, TXHandle outer, Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        CURRENT.set(outer);
        if (outer == null) {
            CURRENT.remove();
            if (handle.isRollback()) {
                Store.restore(snapshot);
            }
        } else if (handle.isRollback()) {
            outer.markRollback();
        }
    }
}
