// Stand-in of the host API (kd.bos): a field holding a plain value, of a kind named by the schema.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.stub.Values;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    /** The schema's kind: text, mtext, int, long, decimal, date, boolean, combo, billstatus. */
    private final String kind;

    public FieldProp(String kind) {
        this.kind = kind;
        switch (kind) {
            case "int": setPropertyType(Integer.class); break;
            case "long": setPropertyType(Long.class); break;
            case "decimal": setPropertyType(BigDecimal.class); break;
            case "date": setPropertyType(Date.class); break;
            case "boolean": setPropertyType(Boolean.class); break;
            case "mtext": setPropertyType(LocaleString.class); break;
            default: setPropertyType(String.class);
        }
    }

    public String getKind() {
        return kind;
    }

    @Override
    public Object getDefaultValue() {
        switch (kind) {
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "date": return null;
            case "boolean": return Boolean.FALSE;
            case "mtext": return new OrmLocaleValue();
            default: return "";
        }
    }

    @Override
    public Object convert(Object value) {
        switch (kind) {
            case "int": return value == null ? 0 : Values.toInt(value);
            case "long": return value == null ? 0L : Values.toLong(value);
            case "decimal": return value == null ? BigDecimal.ZERO : Values.toDecimal(value);
            case "date": return Values.toDate(value);
            case "boolean": return Values.toBoolean(value);
            case "mtext":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue locale = new OrmLocaleValue();
                if (value instanceof LocaleString) {
                    locale.putAll((LocaleString) value);
                } else if (value != null) {
                    locale.setLocaleValue(value.toString());
                }
                return locale;
            default:
                return value == null ? null : value instanceof String ? value : Values.toText(value);
        }
    }
}
