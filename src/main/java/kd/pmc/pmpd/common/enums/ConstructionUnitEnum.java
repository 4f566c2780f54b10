package kd.pmc.pmpd.common.enums;

import java.math.BigDecimal;

/**
 * Construction (duration) units, keyed by the number of the construction-unit base data; the value
 * is the number of milliseconds in one unit.
 */
public enum ConstructionUnitEnum {
    MINUTE("minute", 60_000L),
    HOUR("hour", 3_600_000L),
    DAY("day", 86_400_000L);

    private final String number;
    private final BigDecimal value;

    ConstructionUnitEnum(String number, long millis) {
        this.number = number;
        this.value = BigDecimal.valueOf(millis);
    }

    public BigDecimal getValue() {
        return value;
    }

    /** The unit with this base-data number, or null when there is none. */
    public static ConstructionUnitEnum forValue(String number) {
        for (ConstructionUnitEnum unit : values()) {
            if (unit.number.equalsIgnoreCase(number)) {
                return unit;
            }
        }
        return null;
    }

    /** The unit with this base-data number; days when the number is null or of no unit. */
    public static ConstructionUnitEnum forValueOrDay(String number) {
        ConstructionUnitEnum unit = forValue(number);
        return unit == null ? DAY : unit;
    }
}
