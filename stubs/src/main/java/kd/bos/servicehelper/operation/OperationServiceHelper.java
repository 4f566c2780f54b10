// Stand-in of the host API (kd.bos): runs an operation the schema declares, with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationEngine;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, ids, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, dataEntities, option);
    }
}
