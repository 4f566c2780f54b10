// Stand-in of the host API (kd.bos): a bill handed to validators and plug-ins, with its place in the batch.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final int subRowIndex;
    /** Values the host hands along with the bill (such as a conversion's source rows), by name. */
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this(dataEntity, dataEntityIndex, rowIndex, 0);
    }

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, int subRowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.subRowIndex = subRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        String field = dataEntity.getDataEntityType() instanceof MainEntityType
                ? ((MainEntityType) dataEntity.getDataEntityType()).getBillNo() : null;
        if (field == null && dataEntity.containsProperty("billno")) {
            field = "billno";
        }
        return field == null ? null : dataEntity.getString(field);
    }

    public Object getValue(String name) {
        return values.containsKey(name) ? values.get(name) : dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        if (dataEntity.containsProperty(name)) {
            dataEntity.set(name, value);
        } else {
            values.put(name, value);
        }
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getSubRowIndex() {
        return subRowIndex;
    }
}
