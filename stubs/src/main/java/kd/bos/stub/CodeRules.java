// Part of the host stand-in: one number sequence per entity (KEY-00001, KEY-00002...).
package kd.bos.stub;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CodeRules {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    private CodeRules() {
    }

    public static synchronized String next(String entity) {
        int next = nextValue(entity);
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        return String.format("%s-%05d", prefix, next);
    }

    /** The next value of the sequence KEY (1, 2...). */
    public static synchronized int nextValue(String key) {
        return SEQUENCES.merge(key, 1, Integer::sum);
    }

    public static synchronized void clear() {
        SEQUENCES.clear();
    }
}
