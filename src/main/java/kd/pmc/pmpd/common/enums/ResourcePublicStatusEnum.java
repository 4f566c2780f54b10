package kd.pmc.pmpd.common.enums;

/**
 * Publish status of a resource plan: the items of the combo field pmpd_resourceplan.pulishstatus
 * ("0" working copy, "1" published, "2" simulated version).
 */
public enum ResourcePublicStatusEnum {
    VERSION("2");

    private final String value;

    ResourcePublicStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
