package kd.pmc.pmps.enums;

/**
 * Related event of a business-strategy stage row (combo eventsrelated).
 */
public enum RelatedEventsEnum {
    RELATEDEVENT_FOUR("4"),
    RELATEDEVENT_FIVE("5"),
    RELATEDEVENT_SIX("6");

    private final String val;

    RelatedEventsEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
