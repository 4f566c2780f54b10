// Stand-in of the host API (kd.bos): whether an object came from the database, and which properties were set.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityState {
    private final IDataEntityType type;
    private boolean fromDatabase;
    private final Set<String> dirty = new LinkedHashSet<>();
    /** Names of the properties the object was loaded or made with; null when it holds them all. */
    private Set<String> loaded;

    public DataEntityState(IDataEntityType type) {
        this.type = type;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setDirty(IDataEntityProperty property, boolean isDirty) {
        setDirty(property.getName(), isDirty);
    }

    public void setDirty(String name, boolean isDirty) {
        if (isDirty) {
            dirty.add(name.toLowerCase(Locale.ROOT));
        } else {
            dirty.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    public boolean isDirty(String name) {
        return dirty.contains(name.toLowerCase(Locale.ROOT));
    }

    public boolean getDataEntityDirty() {
        return !dirty.isEmpty();
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : dirty) {
            properties.add(type.getProperty(name));
        }
        return properties;
    }

    public void clearDirty() {
        dirty.clear();
    }

    public Set<String> getLoaded() {
        return loaded;
    }

    public void setLoaded(Set<String> loaded) {
        this.loaded = loaded;
    }

    /** Whether a save writes this property: all of a whole object, or those loaded or set on a partial one. */
    public boolean writes(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return loaded == null || loaded.contains(key) || dirty.contains(key);
    }
}
