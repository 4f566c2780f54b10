package kd.pmc.pmps.enums;

/**
 * Update type of a business-strategy stage row (combo updatetype).
 */
public enum UpdateTypeEnum {
    AUTOMATIC("1");

    private final String val;

    UpdateTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
