// Stand-in of the host API (kd.bos): bill numbers from a per-entity sequence.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.CodeRules;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return CodeRules.next(entityNumber);
    }
}
