package kd.pmc.pmpd.common.enums;

/**
 * Execute status of a resource plan: the items of the combo field pmpd_resourceplan.executestatus.
 */
public enum ExecuteStatusEnum {
    ENTRANCE("1"),
    DEPARTURE("2"),
    CANCEL("3");

    private final String value;

    ExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
