// Stand-in of the host API (kd.bos): converts a value to a property's type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.Values;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean enableNull) {
        if (value == null) {
            return enableNull ? null : type == BigDecimal.class ? BigDecimal.ZERO : type == Long.class ? (Object) 0L
                    : type == Integer.class ? (Object) 0 : type == Boolean.class ? Boolean.FALSE : type == String.class ? "" : null;
        }
        if (type == Long.class || type == long.class) {
            return Values.toLong(value);
        }
        if (type == Integer.class || type == int.class) {
            return Values.toInt(value);
        }
        if (type == BigDecimal.class) {
            return Values.toDecimal(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Values.toBoolean(value);
        }
        if (type == Date.class) {
            return Values.toDate(value);
        }
        if (type == String.class) {
            return Values.toText(value);
        }
        return value;
    }
}
