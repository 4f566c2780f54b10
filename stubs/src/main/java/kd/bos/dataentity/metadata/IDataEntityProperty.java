// Stand-in of the host API (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getAlias();

    int getOrdinal();

    boolean isEnableNull();

    String getTableGroup();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);
}
