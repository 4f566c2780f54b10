package kd.pmc.pmpd.common.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Display names of entities and properties, taken from the metadata, for use in messages.
 */
public final class LocaleStringHelper {

    private LocaleStringHelper() {
    }

    /** Display name of an entity. */
    public static String getEntityDisplayName(String entityKey) {
        return getEntityDisplayName(MetadataServiceHelper.getDataEntityType(entityKey));
    }

    /** Display name of an entity type or of an entry type (the entry's name). */
    public static String getEntityDisplayName(DynamicObjectType type) {
        return text(type.getDisplayName(), type.getName());
    }

    /** Display name of a property of an entity; see {@link #getPropertyDisplayName(DynamicObjectType, String)}. */
    public static String getPropertyDisplayName(String entityKey, String propPath) {
        return getPropertyDisplayName(MetadataServiceHelper.getDataEntityType(entityKey), propPath);
    }

    /**
     * Display name of a property: a field of the type, a field of one of its entries (bare or as
     * "entry.field"), or an entry itself. An unknown name is returned as it is.
     */
    public static String getPropertyDisplayName(DynamicObjectType type, String propPath) {
        IDataEntityProperty property = findProperty(type, propPath);
        if (property == null) {
            return propPath;
        }
        if (property instanceof EntryProp && ((EntryProp) property).getDisplayName() == null) {
            return getEntityDisplayName(((EntryProp) property).getDynamicCollectionItemPropertyType());
        }
        return text(property.getDisplayName(), property.getName());
    }

    /** Display name of a combo property. */
    public static String getDisplayName(ComboProp prop) {
        return text(prop.getDisplayName(), prop.getName());
    }

    /** Message: the field is empty. */
    public static String buildEmptyFieldValueMsg(DynamicObjectType type, String field) {
        return String.format(ResManager.loadKDString("“%s”为空。", "LocaleStringHelper_0", "mmc-pmpd-common"),
                getPropertyDisplayName(type, field));
    }

    /** Message: no data of the entity's field was found. */
    public static String buildEmptyQueryResultMsg(String entityKey, String field) {
        return String.format(ResManager.loadKDString("未查询到“%1$s”的“%2$s”数据。", "LocaleStringHelper_1", "mmc-pmpd-common"),
                getEntityDisplayName(entityKey), getPropertyDisplayName(entityKey, field));
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String propPath) {
        int dot = propPath.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty entry = type.getProperties().get(propPath.substring(0, dot));
            return entry instanceof EntryProp
                    ? findProperty(((EntryProp) entry).getDynamicCollectionItemPropertyType(), propPath.substring(dot + 1))
                    : null;
        }
        IDataEntityProperty property = type.getProperties().get(propPath);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty candidate : type.getProperties()) {
            if (candidate instanceof EntryProp) {
                property = findProperty(((EntryProp) candidate).getDynamicCollectionItemPropertyType(), propPath);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    private static String text(LocaleString value, String fallback) {
        String text = value == null ? null : value.toString();
        return text == null || text.isEmpty() ? fallback : text;
    }
}
