// Part of the host stand-in: runs queries (filters, selected columns, order) over the stored records.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored records (not copies) that match every filter, in order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : Store.rows(entity)) {
            if (matches(record, filters, new HashMap<>())) {
                found.add(record);
            }
        }
        sort(found, orderBy, r -> new HashMap<>());
        return found;
    }

    static boolean matches(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> context) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(record, path, context))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The value at a dotted path: base data fields go on into the referenced record (their last step gives the
     * key); an entry or multi base data field takes the current row from CONTEXT, else the list of all its rows'
     * values.
     */
    public static Object resolve(DynamicObject record, String path, Map<String, DynamicObject> context) {
        String[] steps = qualify(record.getDynamicObjectType(), path.trim()).split("\\.");
        return resolve(record, steps, 0, context);
    }

    /** A path that starts at a sub-entry, named without its entry (as the host allows), gets its entries in front. */
    static String qualify(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        if (!(type instanceof MainEntityType) || type.getProperty(first) != null) {
            return path;
        }
        DynamicObjectType entry = ((MainEntityType) type).getAllEntities().get(first);
        for (DynamicObjectType parent = entry == null ? null : entry.getParent(); parent != null && parent != type; parent = parent.getParent()) {
            path = parent.getName() + "." + path;
        }
        return path;
    }

    private static Object resolve(DynamicObject current, String[] steps, int index, Map<String, DynamicObject> context) {
        if (current == null) {
            return null;
        }
        DynamicObjectType type = current.getDynamicObjectType();
        String step = steps[index];
        boolean last = index == steps.length - 1;
        DynamicProperty p = type.getProperty(step);
        if (p == null && step.toLowerCase(Locale.ROOT).endsWith("_id") && type.getProperty(step.substring(0, step.length() - 3)) instanceof BasedataProp) {
            return last ? current.get(step) : null;
        }
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + step + " (path " + String.join(".", steps) + ")");
        }
        Object value = current.get(p);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObject row = context.get(p.getName().toLowerCase(Locale.ROOT));
            if (row != null) {
                return last ? row.getPkValue() : resolve(row, steps, index + 1, context);
            }
            List<Object> all = new ArrayList<>();
            for (DynamicObject one : (DynamicObjectCollection) value) {
                Object v = last ? (one.containsProperty("fbasedataid") ? Values.plain(one.get("fbasedataid")) : one.getPkValue())
                        : resolve(one, steps, index + 1, context);
                if (v instanceof Collection) {
                    all.addAll((Collection<?>) v);
                } else {
                    all.add(v);
                }
            }
            return all;
        }
        if (p instanceof BasedataProp) {
            if (value == null) {
                // an empty base data column holds 0, as in the database
                return last ? (Object) 0L : null;
            }
            if (last) {
                return ((DynamicObject) value).getPkValue();
            }
            DynamicObject target = Store.raw(((BasedataProp) p).getComplexType().getName(), ((DynamicObject) value).getPkValue());
            return resolve(target == null ? (DynamicObject) value : target, steps, index + 1, context);
        }
        return last ? Values.plain(value) : null;
    }

    /** Flat rows of the selected columns, named as written (or by their alias), one per pairing of the selected entries' rows. */
    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Store.type(entity);
        List<String[]> columns = columns(selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] column : columns) {
            paths.add(column[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.properties());
                }
            }
        }
        List<Map.Entry<String, String>> chain = chain(type, paths);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] column : columns) {
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(column[1]);
            rowType.addProperty(p);
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : Store.rows(entity)) {
            expand(record, chain, 0, new LinkedHashMap<>(), contexts, records);
        }
        List<Object[]> matched = new ArrayList<>();
        for (int i = 0; i < contexts.size(); i++) {
            if (matches(records.get(i), filters, contexts.get(i))) {
                matched.add(new Object[]{records.get(i), contexts.get(i)});
            }
        }
        sortRows(matched, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] m : matched) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (int c = 0; c < columns.size(); c++) {
                @SuppressWarnings("unchecked")
                Object value = resolve((DynamicObject) m[0], columns.get(c)[0], (Map<String, DynamicObject>) m[1]);
                row.set(c, value instanceof Collection ? (((Collection<?>) value).isEmpty() ? null : ((Collection<?>) value).iterator().next()) : value);
            }
            row.getDataEntityState().clearDirty();
            result.add(row);
        }
        return result;
    }

    /** The select list as [path, name] pairs: "a.b as c" gives [a.b, c]. */
    static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                columns.add(new String[]{words[0], words[2]});
            } else if (words.length == 2) {
                columns.add(new String[]{words[0], words[1]});
            } else {
                columns.add(new String[]{text, text});
            }
        }
        return columns;
    }

    /**
     * The entries (and sub-entries) that the paths run through, each after its parent, mapped to that parent (null:
     * the record): the rows to expand. Sibling entries are joined, every row of one with every row of the other.
     */
    static List<Map.Entry<String, String>> chain(MainEntityType type, List<String> paths) {
        Map<String, String> chain = new LinkedHashMap<>();
        for (String path : paths) {
            String parent = null;
            DynamicObjectType current = type;
            for (String step : qualify(type, path.trim()).split("\\.")) {
                IDataEntityProperty p = current == null ? null : current.getProperty(step);
                if (p instanceof EntryProp) {
                    String name = p.getName().toLowerCase(Locale.ROOT);
                    chain.putIfAbsent(name, parent);
                    parent = name;
                    current = ((EntryProp) p).getItemType();
                } else {
                    break;
                }
            }
        }
        return new ArrayList<>(chain.entrySet());
    }

    private static void expand(DynamicObject record, List<Map.Entry<String, String>> chain, int level,
                               Map<String, DynamicObject> context, List<Map<String, DynamicObject>> out, List<DynamicObject> records) {
        if (level == chain.size()) {
            out.add(new HashMap<>(context));
            records.add(record);
            return;
        }
        String entry = chain.get(level).getKey();
        String parent = chain.get(level).getValue();
        for (DynamicObject row : (parent == null ? record : context.get(parent)).getDynamicObjectCollection(entry)) {
            context.put(entry, row);
            expand(record, chain, level + 1, context, out, records);
            context.remove(entry);
        }
    }

    private static void sortRows(List<Object[]> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            @SuppressWarnings("unchecked")
            Comparator<Object[]> one = (a, b) -> Values.compare(first(resolve((DynamicObject) a[0], words[0], (Map<String, DynamicObject>) a[1])),
                    first(resolve((DynamicObject) b[0], words[0], (Map<String, DynamicObject>) b[1])));
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            rows.sort(order);
        }
    }

    static void sort(List<DynamicObject> records, String orderBy, java.util.function.Function<DynamicObject, Map<String, DynamicObject>> context) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            rows.add(new Object[]{record, context.apply(record)});
        }
        sortRows(rows, orderBy);
        records.clear();
        for (Object[] row : rows) {
            records.add((DynamicObject) row[0]);
        }
    }

    private static Object first(Object value) {
        if (value instanceof Collection) {
            Collection<?> all = (Collection<?>) value;
            return all.isEmpty() ? null : all.iterator().next();
        }
        return value;
    }
}
