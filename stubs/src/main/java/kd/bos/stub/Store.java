// Part of the host stand-in: the in-memory database, one table of records per entity.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;

public final class Store {
    /** How deep loaded copies resolve base data references. */
    private static final int DEPTH = 3;
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    /** Records written or deleted since the last reset, by entity: what the example prints. */
    private static final Map<String, Set<Object>> TOUCHED = new LinkedHashMap<>();

    private Store() {
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
        TOUCHED.clear();
    }

    public static synchronized Map<String, Set<Object>> touched() {
        return TOUCHED;
    }

    static synchronized LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored record itself (not a copy), or null. */
    public static synchronized DynamicObject raw(String entity, Object pk) {
        return pk == null ? null : table(entity).get(key(pk));
    }

    /** The keys of the entities that have a table. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    private static Object key(Object pk) {
        Object plain = Values.plain(pk);
        if (plain instanceof Number) {
            return ((Number) plain).longValue();
        }
        if (plain instanceof String && ((String) plain).matches("-?\\d+")) {
            return Long.parseLong((String) plain);
        }
        return plain;
    }

    static boolean isEmptyKey(Object pk) {
        Object plain = Values.plain(pk);
        return plain == null || "".equals(plain) || "0".equals(plain.toString()) || plain instanceof Number && ((Number) plain).longValue() == 0L;
    }

    /** A loaded copy of a stored record with its references resolved, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = raw(entity, pk);
        return stored == null ? null : copy(stored, DEPTH);
    }

    /** What a base data field holds when set to VALUE: the record, a loaded copy of the stored one, or null. */
    public static synchronized DynamicObject reference(DynamicObjectType type, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (isEmptyKey(value)) {
            return null;
        }
        DynamicObject stored = raw(type.getName(), value);
        return stored == null ? new DynamicObject(type, value) : copy(stored, 1);
    }

    /** A deep copy (entries included) whose references are resolved DEPTH levels down. */
    public static DynamicObject copy(DynamicObject source, int depth) {
        return copy(source, source.getDynamicObjectType(), depth);
    }

    /** A copy as TYPE, from the source's fields of the same names (entry rows set from another entity's entry). */
    private static DynamicObject copy(DynamicObject source, DynamicObjectType type, int depth) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            IDataEntityProperty from = source.getDynamicObjectType() == type ? p : source.getDynamicObjectType().getProperty(p.getName());
            if (from == null) {
                continue;
            }
            Object value = source.get(from);
            if (p instanceof BasedataProp) {
                copy.set(p, value == null ? null : resolved((BasedataProp) p, (DynamicObject) value, depth));
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(p);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, rows.getDynamicObjectType(), depth));
                }
            } else if (value instanceof LocaleString) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((LocaleString) value);
                copy.set(p, text);
            } else {
                copy.set(p, value);
            }
        }
        copy.getDataEntityState().clearDirty();
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static DynamicObject resolved(BasedataProp p, DynamicObject reference, int depth) {
        DynamicObject stored = depth > 0 ? raw(p.getComplexType().getName(), reference.getPkValue()) : null;
        return stored == null ? new DynamicObject(p.getComplexType(), reference.getPkValue()) : copy(stored, depth - 1);
    }

    /** Writes a bill (and its entries) and returns its key; a new one gets an id, a partial one writes what it holds. */
    public static synchronized Object save(DynamicObject bill) {
        if (bill.getDynamicObjectType() instanceof EntryType && bill.getDynamicObjectType().getParent() instanceof MainEntityType) {
            return saveEntryRow(bill);
        }
        String entity = bill.getDynamicObjectType().getName();
        giveIds(bill);
        Object pk = key(bill.getPkValue());
        DynamicObject stored = table(entity).get(pk);
        if (stored == null || bill.getDataEntityState().getLoaded() == null) {
            table(entity).put(pk, normalized(bill));
        } else {
            merge(stored, bill);
        }
        bill.getDataEntityState().setFromDatabase(true);
        bill.getDataEntityState().clearDirty();
        TOUCHED.computeIfAbsent(entity, k -> new java.util.LinkedHashSet<>()).add(pk);
        return bill.getPkValue();
    }

    /** Writes an entry row saved on its own (an update of its fields) into the stored bill that holds it. */
    private static Object saveEntryRow(DynamicObject row) {
        String entity = row.getDynamicObjectType().getParent().getName();
        String entry = row.getDynamicObjectType().getName();
        for (Map.Entry<Object, DynamicObject> bill : table(entity).entrySet()) {
            for (DynamicObject stored : bill.getValue().getDynamicObjectCollection(entry)) {
                if (key(stored.getPkValue()).equals(key(row.getPkValue()))) {
                    merge(stored, row);
                    row.getDataEntityState().clearDirty();
                    TOUCHED.computeIfAbsent(entity, k -> new java.util.LinkedHashSet<>()).add(bill.getKey());
                    return row.getPkValue();
                }
            }
        }
        return row.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        boolean removed = table(entity).remove(key(pk)) != null;
        if (removed) {
            TOUCHED.computeIfAbsent(entity, k -> new java.util.LinkedHashSet<>()).add(key(pk));
        }
        return removed;
    }

    /** Gives a new object and its new rows their ids (a save does this before its transaction). */
    static void giveIds(DynamicObject object) {
        if (isEmptyKey(object.getPkValue())) {
            object.set(0, ID.genLongId());
        }
        for (IDataEntityProperty p : object.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) object.get(p)) {
                    giveIds(row);
                    seq++;
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                }
            }
        }
    }

    /** What the table keeps: a copy whose references hold only their keys. */
    private static DynamicObject normalized(DynamicObject source) {
        DynamicObject copy = copy(source, 0);
        copy.getDataEntityState().setLoaded(null);
        return copy;
    }

    private static void merge(DynamicObject stored, DynamicObject source) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            if (p.getOrdinal() == 0 || !source.getDataEntityState().writes(p.getName())) {
                continue;
            }
            DynamicProperty target = stored.getDynamicObjectType().getProperty(p.getName());
            Object value = source.get(p);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection storedRows = (DynamicObjectCollection) stored.get(target);
                Map<Object, DynamicObject> byId = new HashMap<>();
                for (DynamicObject row : storedRows) {
                    byId.put(key(row.getPkValue()), row);
                }
                List<DynamicObject> result = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject old = byId.get(key(row.getPkValue()));
                    if (old != null && row.getDataEntityState().getLoaded() != null) {
                        merge(old, row);
                        result.add(old);
                    } else {
                        DynamicObject copy = copy(row, storedRows.getDynamicObjectType(), 0);
                        copy.getDataEntityState().setLoaded(null);
                        result.add(copy);
                    }
                }
                storedRows.clear();
                storedRows.addAll(result);
            } else if (p instanceof BasedataProp) {
                stored.set(target, value == null ? null : new DynamicObject(((BasedataProp) p).getComplexType(), ((DynamicObject) value).getPkValue()));
            } else {
                stored.set(target, value);
            }
        }
        stored.getDataEntityState().clearDirty();
    }

    /** A copy of every table, to restore when a transaction fails. */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> table : tables.entrySet()) {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), copy(row.getValue(), 0));
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** The main type of an entity key, entry rows included. */
    public static MainEntityType type(String entity) {
        return Metadata.get(entity);
    }

    /** Clears the keys of an object and its rows, so that a save writes it as new. */
    public static void clearKeys(DynamicObject object) {
        object.set(0, 0L);
        for (IDataEntityProperty p : object.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(p)) {
                    clearKeys(row);
                }
            }
        }
    }
}
