// Stand-in of the host API (kd.bos): the properties of a type, found by name ignoring case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.CompanionIdProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();
    private final Map<String, IDataEntityProperty> companions = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        return super.add(property);
    }

    /** The property of that name; "x_id" gives the companion of the base data property x. */
    public IDataEntityProperty get(String name) {
        IDataEntityProperty property = exact(name);
        if (property == null && name != null && name.length() > 3 && name.toLowerCase(Locale.ROOT).endsWith("_id")
                && exact(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            property = companions.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                    k -> new CompanionIdProp((BasedataProp) exact(name.substring(0, name.length() - 3))));
        }
        return property;
    }

    /** The property of exactly that name (no companions). */
    public IDataEntityProperty exact(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
