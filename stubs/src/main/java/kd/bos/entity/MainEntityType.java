// Stand-in of the host API (kd.bos): a bill or base data entity, built from its JSON schema.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private JSONObject schema = new JSONObject();

    public MainEntityType(String name) {
        super(name);
    }

    /** The JSON schema this type was built from (operations, conversions, bill number and status fields). */
    public JSONObject getSchema() {
        return schema;
    }

    public void setSchema(JSONObject schema) {
        this.schema = schema;
    }

    public String getBillNo() {
        return schema.getString("billno");
    }

    public String getBillStatus() {
        return schema.getString("status");
    }

    /** Every field of the header and its entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p.getOrdinal() > 0 && !(p instanceof EntryProp)) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /** The header and every entry and sub-entry type, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                all.put(p.getName(), item);
                collect(item, all);
            }
        }
    }
}
