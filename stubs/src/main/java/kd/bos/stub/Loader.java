// Part of the host stand-in: loads copies of stored bills, whole or with only the selected fields.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Loader {
    private Loader() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = Query.find(entity, filters, orderBy);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject record : found) {
            if (top > 0 && copies.size() >= top) {
                break;
            }
            copies.add(select(Store.copy(record, 3), selectFields == null ? null : fieldNames(selectFields)));
        }
        return copies.toArray(new DynamicObject[0]);
    }

    public static DynamicObject load(String entity, Object pk, String selectFields) {
        DynamicObject copy = Store.load(entity, pk);
        return copy == null ? null : select(copy, selectFields == null ? null : fieldNames(selectFields));
    }

    static List<String> fieldNames(String selectFields) {
        List<String> names = new ArrayList<>();
        for (String[] column : Query.columns(selectFields)) {
            names.add(column[0]);
        }
        return names;
    }

    /**
     * Marks a whole copy as loaded with only the given fields (null: all): a save then writes only those. A field
     * key of an entry may be given bare or with its entry's key before it.
     */
    public static DynamicObject select(DynamicObject copy, Collection<String> fields) {
        if (fields == null || fields.contains("*")) {
            return copy;
        }
        mark(copy, fields);
        return copy;
    }

    private static void mark(DynamicObject object, Collection<String> fields) {
        DynamicObjectType type = object.getDynamicObjectType();
        Set<String> loaded = new HashSet<>();
        loaded.add("id");
        Map<String, List<String>> inner = new LinkedHashMap<>();
        for (String field : fields) {
            String[] steps = field.trim().split("\\.", 2);
            String first = steps[0].toLowerCase(Locale.ROOT);
            IDataEntityProperty p = type.getProperty(first);
            if (p == null && type.getProperties().get(first) instanceof CompanionIdProp) {
                first = ((CompanionIdProp) type.getProperties().get(first)).getBasedata().getName().toLowerCase(Locale.ROOT);
                p = type.getProperty(first);
            }
            if (p != null) {
                loaded.add(first);
                if (p instanceof EntryProp) {
                    inner.computeIfAbsent(first, k -> new ArrayList<>()).add(steps.length > 1 ? steps[1] : "*");
                }
                continue;
            }
            for (IDataEntityProperty entry : type.getProperties()) {
                if (entry instanceof EntryProp && ((EntityType) ((EntryProp) entry).getItemType()).findProperty(first) != null) {
                    String name = entry.getName().toLowerCase(Locale.ROOT);
                    loaded.add(name);
                    inner.computeIfAbsent(name, k -> new ArrayList<>()).add(field.trim());
                }
            }
        }
        object.getDataEntityState().setLoaded(loaded);
        for (Map.Entry<String, List<String>> entry : inner.entrySet()) {
            if (!entry.getValue().contains("*")) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(entry.getKey())) {
                    mark(row, entry.getValue());
                }
            }
        }
    }
}
