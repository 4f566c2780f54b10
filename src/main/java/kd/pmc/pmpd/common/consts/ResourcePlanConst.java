/*
 * Holds the field keys as four fixed lists, split between head and entry rows and between start
 * and end times.
 */
package kd.pmc.pmpd.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Date field keys of pmpd_resourceplan that ResourcePlanDateValidator reads.
 */
public final class ResourcePlanConst {
    /**
     * Each list is unmodifiable, so add or remove on it throws UnsupportedOperationException.
     */
    public static final List<String> HEAD_STARTDATETIME_KEYS = Collections.unmodifiableList(
            Arrays.asList("estiapproachtime", "realapproachtime", "preapproachtime"));
    public static final List<String> HEAD_ENDDATETIME_KEYS = Collections.unmodifiableList(
            Arrays.asList("estideparttime", "realdeparttime", "predeparttime"));
    public static final List<String> ENTRY_STARTDATETIME_KEYS = Collections.unmodifiableList(
            Arrays.asList("sectionstarttime", "realstarttime", "mitstarttime"));
    /**
     * Holds two keys while ENTRY_STARTDATETIME_KEYS holds three, so pairing start and end keys by
     * index leaves the third start key with no end key.
     */
    public static final List<String> ENTRY_ENDDATETIME_KEYS = Collections.unmodifiableList(
            Arrays.asList("sectionendtime", "realendtime"));

    private ResourcePlanConst() {
    }
}
