package kd.pmc.pmpd.common.enums;

/**
 * Values of the team member status ({@code memberstatus}) of a project meeting's team rows.
 */
public enum ProjectTeamEnum {
    /** The member was added to the team. */
    ADD("1");

    private final String value;

    ProjectTeamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
