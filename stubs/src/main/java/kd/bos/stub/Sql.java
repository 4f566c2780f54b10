// Part of the host stand-in: runs the plain SQL the code gives (update T set c=?,... where c=? [and ...],
// delete [from] T where c=?) on the store, mapping tables and columns through the schemas.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Runs only an update with a set list of column = ? pairs and an and-joined where of column = ?
 * conditions, and a delete with such a where. Parameters are bound by position: the set list takes
 * the first ones and the where the rest, so a literal written in place of ? is ignored. Any other
 * statement, or a where using or or another comparison, throws IllegalArgumentException, where a
 * real database would run it.
 */
public final class Sql {
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*");
    private static final Pattern DELETE = Pattern.compile("(?is)\\s*delete\\s+(?:from\\s+)?(\\w+)\\s+where\\s+(.+?)\\s*");

    /** The entity or entry behind each table, found once (the schemas do not change while the program runs). */
    private static final Map<String, Target> TARGETS = new ConcurrentHashMap<>();

    private Sql() {
    }

    /** Runs one statement with its parameters; returns the number of records or rows it touched. */
    public static int execute(String sql, Object[] params) {
        Matcher update = UPDATE.matcher(sql);
        Matcher delete = DELETE.matcher(sql);
        if (update.matches()) {
            Target target = target(update.group(1));
            List<String> sets = columns(update.group(2), ",");
            List<String> wheres = columns(update.group(3), "(?i)\\s+and\\s+");
            int count = 0;
            for (DynamicObject[] row : rows(target)) {
                if (matches(target, row[1], wheres, params, sets.size())) {
                    for (int i = 0; i < sets.size(); i++) {
                        row[1].set(property(target, sets.get(i)), params[i]);
                    }
                    touch(target, row[0]);
                    count++;
                }
            }
            return count;
        }
        if (delete.matches()) {
            Target target = target(delete.group(1));
            List<String> wheres = columns(delete.group(2), "(?i)\\s+and\\s+");
            int count = 0;
            for (DynamicObject[] row : rows(target)) {
                if (matches(target, row[1], wheres, params, 0)) {
                    if (row[0] == row[1]) {
                        Store.delete(target.main.getName(), row[0].getPkValue());
                    } else {
                        ((DynamicObjectCollection) row[2].get(target.type.getName())).remove(row[1]);
                        touch(target, row[0]);
                    }
                    count++;
                }
            }
            return count;
        }
        throw new IllegalArgumentException("The stand-in runs no such SQL: " + sql);
    }

    private static void touch(Target target, DynamicObject record) {
        Store.touched().computeIfAbsent(target.main.getName(), k -> new java.util.LinkedHashSet<>()).add(record.getPkValue());
    }

    private static boolean matches(Target target, DynamicObject row, List<String> wheres, Object[] params, int offset) {
        for (int i = 0; i < wheres.size(); i++) {
            if (Values.compare(row.get(property(target, wheres.get(i))), params[offset + i]) != 0) {
                return false;
            }
        }
        return true;
    }

    /** "a=?, b = ?" -> [a, b]. */
    private static List<String> columns(String text, String separator) {
        List<String> columns = new ArrayList<>();
        for (String part : text.split(separator)) {
            columns.add(part.split("=")[0].trim().toLowerCase(Locale.ROOT));
        }
        return columns;
    }

    private static DynamicProperty property(Target target, String column) {
        for (IDataEntityProperty p : target.type.getProperties()) {
            if (column.equalsIgnoreCase(p.getAlias())) {
                return (DynamicProperty) p;
            }
        }
        throw new IllegalArgumentException("Table " + target.table + " has no column " + column);
    }

    /** Rows of the target as [record, row, row's parent]. */
    private static List<DynamicObject[]> rows(Target target) {
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject record : Store.rows(target.main.getName())) {
            collect(record, record, null, target.type, rows);
        }
        return rows;
    }

    private static void collect(DynamicObject record, DynamicObject current, DynamicObject parent, DynamicObjectType type, List<DynamicObject[]> out) {
        if (current.getDynamicObjectType() == type) {
            out.add(new DynamicObject[]{record, current, parent});
            return;
        }
        for (IDataEntityProperty p : current.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) current.get(p)) {
                    collect(record, row, current, type, out);
                }
            }
        }
    }

    private static final class Target {
        String table;
        MainEntityType main;
        EntityType type;
    }

    /** The entity or entry whose table this is (a _l table holds the multilang fields of its base table). */
    private static Target target(String table) {
        return TARGETS.computeIfAbsent(table.toLowerCase(Locale.ROOT), k -> find(table));
    }

    private static Target find(String table) {
        String base = table.toLowerCase(Locale.ROOT).endsWith("_l") ? table.substring(0, table.length() - 2) : table;
        for (String key : schemaKeys()) {
            MainEntityType main = Metadata.get(key);
            for (EntityType type : main.getAllEntities().values()) {
                if (base.equalsIgnoreCase(type.getAlias())) {
                    Target target = new Target();
                    target.table = table;
                    target.main = main;
                    target.type = type;
                    return target;
                }
            }
        }
        throw new IllegalArgumentException("No schema has the table " + table);
    }

    /** The keys of every schema under metadata/ on the class path. */
    static List<String> schemaKeys() {
        TreeSet<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Sql.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.getName().endsWith(".json")) {
                            keys.add(file.getName().substring(0, file.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("metadata/") && n.endsWith(".json"))
                                .forEach(n -> keys.add(n.substring(9, n.length() - 5)));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(keys);
    }
}
