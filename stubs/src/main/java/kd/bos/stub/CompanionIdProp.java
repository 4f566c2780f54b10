// Part of the host stand-in: the "x_id" companion of a base data property x, as the code finds it through
// findProperty or getProperties().get: it reads the referenced record's key (0 when empty) and sets the reference.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public final class CompanionIdProp extends DynamicProperty {
    private final BasedataProp basedata;

    public CompanionIdProp(BasedataProp basedata) {
        this.basedata = basedata;
        setName(basedata.getName() + "_id");
        setAlias(basedata.getAlias());
        setDisplayName(basedata.getDisplayName());
        setPropertyType(Long.class);
    }

    public BasedataProp getBasedata() {
        return basedata;
    }

    @Override
    public int getOrdinal() {
        return basedata.getOrdinal();
    }

    @Override
    public DynamicObjectType getParent() {
        return basedata.getParent();
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object getValue(Object dataEntity) {
        Object ref = ((DynamicObject) dataEntity).get(basedata);
        return ref == null ? Long.valueOf(0L) : Values.toLong(((DynamicObject) ref).getPkValue());
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(basedata, value);
    }
}
