package kd.pmc.pmpd.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This application's own service mmc/pmpd WorkingHourService, called by the resource plan save to
 * re-estimate the work hours of the given plans (by bill number). The work-hours issue gives it its
 * work; here it answers which bill numbers it was asked for.
 */
public class WorkingHourService {

    public Map<String, Object> reestimate(List<String> billNos, Map<String, Object> customParams) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("billnos", billNos);
        return result;
    }
}
