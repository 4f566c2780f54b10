package kd.pmc.pmpd.common.helper;

import java.math.BigDecimal;

/**
 * Null-safe conversions of loosely typed values (query columns, property values, service replies).
 */
public final class ObjectConverterWrapper {

    private ObjectConverterWrapper() {
    }

    /** The value as a Long; null, blank or unparsable text gives 0. */
    public static Long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return new BigDecimal(value.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The value as text; null gives "", a number its plain decimal text. */
    public static String getString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /** The value as an int; null, blank or unparsable text gives 0. */
    public static int getInt(Object value) {
        return getLong(value).intValue();
    }

    /** The value as a boolean: Boolean, a non-zero number, or the text "true"/"1". */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = getString(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** The value as a BigDecimal; null, blank or unparsable text gives zero. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
