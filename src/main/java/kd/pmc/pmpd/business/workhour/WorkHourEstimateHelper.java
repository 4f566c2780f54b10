package kd.pmc.pmpd.business.workhour;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Industry look-ups of the work-hour estimate.
 */
public final class WorkHourEstimateHelper {

    private WorkHourEstimateHelper() {
    }

    /** The industries (pmpd_industry) of the given ids, keyed by id. */
    public static Map<Object, DynamicObject> getIndustryFromCache(Set<Long> industryIds) {
        return BusinessDataServiceHelper.loadFromCache("pmpd_industry", "number, name",
                new QFilter[]{new QFilter("id", "in", industryIds)});
    }

    /** Sorts the rows by the number of the industry each row names; rows without one go last. */
    public static void sortByIndustry(DynamicObjectCollection rows, Function<DynamicObject, DynamicObject> industryOf) {
        rows.sort(Comparator.comparing(row -> {
            DynamicObject industry = industryOf.apply(row);
            return industry == null ? null : industry.getString("number");
        }, Comparator.nullsLast(Comparator.naturalOrder())));
    }
}
