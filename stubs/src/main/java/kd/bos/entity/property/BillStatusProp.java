// Stand-in of the host API (kd.bos): a bill-status field with its status items.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
        super("billstatus");
    }

    /** A new bill holds the first status (A). */
    @Override
    public Object getDefaultValue() {
        return getItems().isEmpty() ? "" : getItems().keySet().iterator().next();
    }

    public StatusItemPro getStatusItem(String value) {
        String caption = getItems().get(value);
        return caption == null ? null : new StatusItemPro(value, caption);
    }

    public static class StatusItemPro {
        private final String number;
        private final String name;

        public StatusItemPro(String number, String name) {
            this.number = number;
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public LocaleString getStatusName() {
            return new LocaleString(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
