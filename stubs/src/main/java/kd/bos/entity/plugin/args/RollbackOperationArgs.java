// Stand-in of the host API (kd.bos): a transaction that was rolled back.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class RollbackOperationArgs extends OperationArgs {
    public RollbackOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, validExtDataEntities);
    }

    public DynamicObject[] getDataEntitys() {
        return getDataEntities();
    }
}
