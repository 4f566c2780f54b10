// Stand-in of the MRO application's (mmc/pom) IMroOrderCodeRuleService (not the real service): hands out
// work order numbers "<project number><serial><check digit>" from a sequence per project, the serial as long
// as the active MRO order code rule (pom_mrotranstype_coderule.lshlength, 4 without one) says; numbers
// already held by a stored work order (pom_mroorder) are skipped.
package kd.bos.stub.bizservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.CodeRules;

public class MroOrderCodeRuleService {
    /** The MRO order transaction type whose code rule gives the serial length. */
    static final long MRO_ORDER_TRANSTYPE = 1387752287631338496L;

    /** COUNT new numbers for the project's work orders; the second argument is not used by the stand-in. */
    public List<String> genCodeRuleNumbersByImmediately(Long projectId, String ruleKey, Integer count) {
        DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "number",
                new QFilter[]{new QFilter("id", "=", projectId)});
        String prefix = project == null ? "" : project.getString("number");
        int length = serialLength();
        List<String> numbers = new ArrayList<>(count);
        while (numbers.size() < count) {
            String serial = String.format("%0" + length + "d", CodeRules.nextValue("pom_mroorder/" + projectId));
            int digitSum = 0;
            for (char c : serial.toCharArray()) {
                digitSum += c - '0';
            }
            String number = prefix + serial + digitSum % 10;
            if (!QueryServiceHelper.exists("pom_mroorder", new QFilter[]{new QFilter("billno", "=", number)})) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    private static int serialLength() {
        DynamicObject rule = QueryServiceHelper.queryOne("pom_mrotranstype_coderule", "lshlength", new QFilter[]{
                new QFilter("mrotranstype", "=", MRO_ORDER_TRANSTYPE), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        return rule == null || rule.getInt("lshlength") <= 0 ? 4 : rule.getInt("lshlength");
    }
}
