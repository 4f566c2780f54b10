// Stand-in of the host API (kd.bos): one row of a DataSet, read by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Values;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Object get(int index) {
        return values.get(index);
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public String getString(int index) {
        return Values.toText(get(index));
    }

    public Long getLong(String name) {
        return get(name) == null ? null : Values.toLong(get(name));
    }

    public Long getLong(int index) {
        return get(index) == null ? null : Values.toLong(get(index));
    }

    public Integer getInteger(String name) {
        return get(name) == null ? null : Values.toInt(get(name));
    }

    public Integer getInteger(int index) {
        return get(index) == null ? null : Values.toInt(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        return get(name) == null ? null : Values.toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return get(index) == null ? null : Values.toDecimal(get(index));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(get(index));
    }
}
