// Part of the host stand-in: what the example and the tests use to set up the host (records, bills, user).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Host {
    private Host() {
    }

    /** Empties the store, the code-rule sequences and the links; user 1 (admin), org 1, zh_CN. */
    public static void reset() {
        Store.clear();
        CodeRules.clear();
        ConvertEngine.links().clear();
        RequestContext.reset();
    }

    /** Stores records: {"entityKey": [{"id": 1, "field": value, "entry": [{...}]}], "links": [[source, id, target, id]]}. */
    public static void loadData(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            if ("links".equals(entity)) {
                // Links of earlier pushes: [source entity, source id, target entity, target id].
                for (int i = 0; i < records.size(); i++) {
                    JSONArray link = records.getJSONArray(i);
                    ConvertEngine.links().add(new Object[]{link.getString(0), link.getLong(1), link.getString(2), link.getLong(3)});
                }
                continue;
            }
            for (int i = 0; i < records.size(); i++) {
                DynamicObject record = new DynamicObject(Metadata.get(entity));
                fill(record, records.getJSONObject(i));
                Store.save(record);
            }
        }
        Store.touched().clear();
    }

    /** Bills as a form hands them in: a record whose id is stored is that bill as loaded, with the given fields set. */
    public static DynamicObject[] bills(String entity, String jsonArray) {
        JSONArray records = JSON.parseArray(jsonArray);
        DynamicObject[] bills = new DynamicObject[records.size()];
        for (int i = 0; i < bills.length; i++) {
            JSONObject record = records.getJSONObject(i);
            DynamicObject stored = record.get("id") == null ? null : Store.load(entity, record.get("id"));
            bills[i] = stored == null ? new DynamicObject(Metadata.get(entity)) : stored;
            fill(bills[i], record);
        }
        return bills;
    }

    public static List<DynamicObject> convert(String source, String target, Object[] sourceIds, OperateOption option) {
        return ConvertEngine.push(source, target, sourceIds, option);
    }

    private static void fill(DynamicObject object, JSONObject record) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (String key : record.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            Object value = record.get(key);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(p);
                rows.clear();
                for (Object id : (Collection<?>) value) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(p);
                Map<Long, DynamicObject> loaded = new HashMap<>();
                for (DynamicObject row : rows) {
                    loaded.put(Values.toLong(row.getPkValue()), row);
                }
                rows.clear();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    // a row whose id the bill already holds is that row, with the given fields set
                    DynamicObject row = loaded.remove(Values.toLong(array.getJSONObject(i).get("id")));
                    if (row == null) {
                        row = rows.addNew();
                    } else {
                        rows.add(row);
                    }
                    fill(row, array.getJSONObject(i));
                }
            } else {
                object.set(key, value);
            }
        }
    }

    /** Every record the run created, changed or deleted, by entity, as JSON. */
    public static String changes() {
        Map<String, List<Object>> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Object>> entity : Store.touched().entrySet()) {
            List<Object> records = new ArrayList<>();
            for (Object pk : entity.getValue()) {
                DynamicObject record = Store.raw(entity.getKey(), pk);
                if (record == null) {
                    Map<String, Object> deleted = new LinkedHashMap<>();
                    deleted.put("id", pk);
                    deleted.put("deleted", true);
                    records.add(deleted);
                } else {
                    records.add(json(record));
                }
            }
            changes.put(entity.getKey(), records);
        }
        return JSON.toJSONString(changes, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** A record as the data files write it: base data as ids, dates as text; empty values left out. */
    static Map<String, Object> json(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : record.getDynamicObjectType().getProperties()) {
            Object value = record.get(p);
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    ids.add(Values.plain(row.get("fbasedataid")));
                }
                value = ids.isEmpty() ? null : ids;
            } else if (p instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(json(row));
                }
                value = rows.isEmpty() ? null : rows;
            } else if (p instanceof BasedataProp || value instanceof LocaleString) {
                value = Values.plain(value);
            } else if (value instanceof Date) {
                value = Values.toText(value);
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            if (value != null && !"".equals(value)) {
                map.put(p.getName(), value);
            }
        }
        return map;
    }
}
