// Stand-in of the host API (kd.bos): an entity (a bill header, an entry or a sub-entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** Finds a field by key (in this entity or any of its entries) or by a dotted path. */
    public IDataEntityProperty findProperty(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty first = getProperty(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (first instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) first).getItemType();
                return item instanceof EntityType ? ((EntityType) item).findProperty(rest) : item.getProperty(rest);
            }
            if (first instanceof DynamicComplexProperty) {
                DynamicObjectType complex = ((DynamicComplexProperty) first).getComplexType();
                return complex instanceof EntityType ? ((EntityType) complex).findProperty(rest) : complex.getProperty(rest);
            }
            return null;
        }
        IDataEntityProperty property = getProperties().get(key);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = ((EntityType) ((EntryProp) p).getItemType()).findProperty(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
