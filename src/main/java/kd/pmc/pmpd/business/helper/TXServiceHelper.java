package kd.pmc.pmpd.business.helper;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs an action in one transaction: all of its writes stay, or none when it throws.
 */
public final class TXServiceHelper {

    private TXServiceHelper() {
    }

    public static void executeWithTX(Runnable action) {
        executeWithTX("pmpd", action);
    }

    public static void executeWithTX(String txName, Runnable action) {
        try (TXHandle tx = TX.required(txName)) {
            try {
                action.run();
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
