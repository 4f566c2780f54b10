package kd.pmc.pmbd.common.util;

public class CommonUtils {

    /** The select string of a query: the field names joined by commas. */
    public static String getSelects(String[] fields) {
        return String.join(",", fields);
    }
}
