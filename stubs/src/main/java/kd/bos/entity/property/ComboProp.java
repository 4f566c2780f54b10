// Stand-in of the host API (kd.bos): a combo field with its items and captions.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp() {
        super("combo");
    }

    protected ComboProp(String kind) {
        super(kind);
    }

    public void addItem(String value, String caption) {
        items.put(value, caption);
    }

    public Map<String, String> getItems() {
        return items;
    }

    /** The caption of the item with the given value, or "" where there is none. */
    public String getItemByName(String value) {
        String caption = items.get(value);
        return caption == null ? "" : caption;
    }
}
