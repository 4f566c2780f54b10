// Stand-in of the host API (kd.bos): a record of an entity type, with typed values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.CompanionIdProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Object[] values;
    private Object parent;
    private final DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        this.state = new DataEntityState(type);
        for (IDataEntityProperty p : type.getProperties()) {
            values[p.getOrdinal()] = ((DynamicProperty) p).getDefaultValue();
        }
    }

    /** An object that holds only its primary key: a save writes the key and what is set on it. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values[0] = type.getPrimaryKey() == null ? pk : ((DynamicProperty) type.getPrimaryKey()).convert(pk);
        state.setLoaded(new HashSet<>());
    }

    @Override
    public Object getPkValue() {
        // Slot 0 is taken as the key here; the platform reads the property marked as primary key.
        return values.length == 0 ? null : values[0];
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    public Object get(int index) {
        return get((DynamicProperty) type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        if (property instanceof CompanionIdProp) {
            return property.getValueFast(this);
        }
        Object value = values[property.getOrdinal()];
        if (value == null && property instanceof DynamicCollectionProperty) {
            value = ((DynamicCollectionProperty) property).newCollection(this);
            values[property.getOrdinal()] = value;
        }
        return value;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        DynamicProperty reference = companionOf(name);
        if (reference != null) {
            DynamicObject target = (DynamicObject) get(reference);
            return target == null ? 0L : target.getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object first = get(name.substring(0, dot));
            return first instanceof DynamicObject ? ((DynamicObject) first).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    /** The base data property behind a companion name such as customer_id. */
    private DynamicProperty companionOf(String name) {
        if (name.length() > 3 && name.endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return p;
            }
        }
        return null;
    }

    public void set(int index, Object value) {
        set((DynamicProperty) type.getProperties().get(index), value);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            property = companionOf(name);
        }
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        set(property, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        if (property instanceof CompanionIdProp) {
            property.setValueFast(this, value);
            return;
        }
        Object converted;
        if (property instanceof BasedataProp) {
            converted = Store.reference(((BasedataProp) property).getComplexType(), value);
        } else if (property instanceof DynamicCollectionProperty) {
            converted = value;
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
            }
        } else {
            converted = ((DynamicProperty) property).convert(value);
        }
        values[property.getOrdinal()] = converted;
        state.setDirty(property, true);
    }

    public String getString(IDataEntityProperty property) {
        return Values.toText(get(property));
    }

    public long getLong(IDataEntityProperty property) {
        return Values.toLong(get(property));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        Object value = get(property);
        return value == null ? null : Values.toDecimal(value);
    }

    public Date getDate(IDataEntityProperty property) {
        return Values.toDate(get(property));
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public String getString(int index) {
        return Values.toText(get(index));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(int index) {
        return Values.toLong(get(index));
    }

    public int getInt(String name) {
        return Values.toInt(get(name));
    }

    public int getInt(int index) {
        return Values.toInt(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : Values.toDecimal(value);
    }

    public BigDecimal getBigDecimal(int index) {
        Object value = get(index);
        return value == null ? null : Values.toDecimal(value);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public boolean getBoolean(int index) {
        return Values.toBoolean(get(index));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return (DynamicObjectCollection) get(index);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(Values.toText(value));
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
