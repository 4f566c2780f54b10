package kd.pmc.pmpd.common.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Mapping of a level-one industry and a work area to a level-two industry. A level-two industry
 * (pmpd_industry, level 2) names its level-one industry (parent) and its work area.
 */
public final class IndustryMappingHelper {

    private IndustryMappingHelper() {
    }

    /** &lt;level one, work area, level two&gt; */
    public static Table<Long, Long, Long> getMappingFromCache() {
        Table<Long, Long, Long> mapping = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query("pmpd_industry", "parent, workarea, id",
                new QFilter[]{new QFilter("level", "=", "2")})) {
            if (row.getLong("parent") != 0 && row.getLong("workarea") != 0) {
                mapping.put(row.getLong("parent"), row.getLong("workarea"), row.getLong("id"));
            }
        }
        return mapping;
    }
}
