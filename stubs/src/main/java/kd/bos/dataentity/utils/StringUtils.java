// Stand-in of the host API (kd.bos): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsIgnoreCase(String value, String part) {
        return value != null && part != null && value.toLowerCase().contains(part.toLowerCase());
    }

    public static String substring(String value, int start, int end) {
        if (value == null) {
            return null;
        }
        start = Math.max(0, Math.min(start, value.length()));
        end = Math.max(start, Math.min(end, value.length()));
        return value.substring(start, end);
    }

    public static String substring(String value, int start) {
        return value == null ? null : substring(value, start, value.length());
    }
}
