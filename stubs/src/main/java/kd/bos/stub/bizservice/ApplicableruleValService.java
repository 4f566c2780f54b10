// Stand-in of the master-data application's (bd/mpdm) ApplicableruleValService (not the real service):
// evaluates applicability rules (mpdm_applicablerule: equipment field, comparison, value) against the
// equipment (mpdm_materialmtcinfo) of an execute work package management bill, all from the store.
package kd.bos.stub.bizservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApplicableruleValService {

    /** "A" when every rule holds for the bill's equipment (also when there are no rules), otherwise "B". */
    public String applicableruleVal(Object manageBillId, List<Long> ruleIds) {
        List<Long> ids = new ArrayList<>(ruleIds);
        if (ids.isEmpty()) {
            return "A";
        }
        DynamicObject manage = QueryServiceHelper.queryOne("pmpd_exec_workpack_manage", "equipment",
                new QFilter[]{new QFilter("id", "=", manageBillId)});
        DynamicObject equipment = manage == null ? null
                : BusinessDataServiceHelper.loadSingle(manage.getLong("equipment"), "mpdm_materialmtcinfo");
        DynamicObject[] rules = BusinessDataServiceHelper.load("mpdm_applicablerule", "property, compare, value",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (equipment == null || rules.length != ids.size()) {
            return "B";
        }
        for (DynamicObject rule : rules) {
            if (!holds(equipment, rule)) {
                return "B";
            }
        }
        return "A";
    }

    private static boolean holds(DynamicObject equipment, DynamicObject rule) {
        String field = rule.getString("property");
        if (equipment.getDynamicObjectType().getProperty(field) == null) {
            return false;
        }
        Object actual = equipment.get(field);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        String expected = rule.getString("value");
        int compare;
        if (actual instanceof Number) {
            compare = new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.trim()));
        } else {
            compare = String.valueOf(actual == null ? "" : actual).compareTo(expected);
        }
        switch (rule.getString("compare")) {
            case "=": return compare == 0;
            case "!=": return compare != 0;
            case ">": return compare > 0;
            case ">=": return compare >= 0;
            case "<": return compare < 0;
            case "<=": return compare <= 0;
            default: return false;
        }
    }
}
