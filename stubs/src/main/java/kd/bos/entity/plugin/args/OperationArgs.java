// Stand-in of the host API (kd.bos): what every phase of an operation hands its plug-ins: the operation key and the valid bills.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationArgs {
    private final String operationKey;
    private final List<ExtendedDataEntity> validExtDataEntities;

    public OperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        DynamicObject[] bills = new DynamicObject[validExtDataEntities.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = validExtDataEntities.get(i).getDataEntity();
        }
        return bills;
    }
}
