// Part of the host stand-in: builds entity types from the JSON schemas under metadata/ on the class path.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static boolean exists(String key) {
        return TYPES.containsKey(key) || Metadata.class.getClassLoader().getResource("metadata/" + key + ".json") != null;
    }

    /** The type of an entity, built once from metadata/KEY.json. */
    public static synchronized MainEntityType get(String key) {
        MainEntityType type = TYPES.get(key);
        if (type != null) {
            return type;
        }
        JSONObject schema = read(key);
        boolean basedata = "basedata".equals(schema.getString("kind"));
        type = basedata ? new BasedataEntityType(key) : new MainEntityType(key);
        type.setSchema(schema);
        TYPES.put(key, type);
        type.setDisplayName(new LocaleString(schema.getString("name") == null ? key : schema.getString("name")));
        type.setAlias(schema.getString("table"));
        type.setDBRouteKey(schema.getString("dbroute") == null ? "pmc" : schema.getString("dbroute"));
        try {
            build(type, schema.getJSONArray("fields"), "fid");
        } catch (RuntimeException e) {
            TYPES.remove(key);
            throw e;
        }
        return type;
    }

    private static JSONObject read(String key) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No schema metadata/" + key + ".json for entity " + key);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void build(EntityType type, JSONArray fields, String pkColumn) {
        FieldProp pk = new FieldProp("long");
        pk.setName("id");
        pk.setAlias(pkColumn);
        type.addProperty(pk);
        if (type instanceof EntryType) {
            FieldProp seq = new FieldProp("int");
            seq.setName("seq");
            seq.setAlias("fseq");
            type.addProperty(seq);
        }
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = property(type, field);
            property.setName(field.getString("key"));
            property.setDisplayName(new LocaleString(field.getString("name") == null ? field.getString("key") : field.getString("name")));
            if (field.getString("column") != null) {
                property.setAlias(field.getString("column"));
            } else if (property.getAlias() == null) {
                property.setAlias("f" + field.getString("key"));
            }
            type.addProperty(property);
        }
    }

    private static DynamicProperty property(EntityType owner, JSONObject field) {
        String kind = field.getString("type");
        String key = field.getString("key");
        switch (kind) {
            case "combo":
            case "billstatus": {
                ComboProp combo = "combo".equals(kind) ? new ComboProp() : new BillStatusProp();
                JSONArray items = field.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    combo.addItem(items.getJSONObject(i).getString("value"), items.getJSONObject(i).getString("name"));
                }
                return combo;
            }
            case "basedata": {
                BasedataProp prop = new BasedataProp();
                prop.setBaseEntityId(field.getString("ref"));
                prop.setComplexType(get(field.getString("ref")));
                prop.setPropertyType(DynamicObjectType.class);
                prop.setAlias("f" + key + "id");
                return prop;
            }
            case "mulbasedata": {
                MulBasedataProp prop = new MulBasedataProp();
                prop.setBaseEntityId(field.getString("ref"));
                EntityType item = new EntityType(key);
                FieldProp pk = new FieldProp("long");
                pk.setName("pkid");
                item.addProperty(pk);
                BasedataProp ref = new BasedataProp();
                ref.setName("fbasedataid");
                ref.setAlias("fbasedataid");
                ref.setBaseEntityId(field.getString("ref"));
                ref.setComplexType(get(field.getString("ref")));
                item.addProperty(ref);
                item.setParent(owner);
                item.setAlias(field.getString("table"));
                prop.setItemType(item);
                return prop;
            }
            case "entry":
            case "subentry": {
                DynamicCollectionProperty prop = "entry".equals(kind) ? new EntryProp() : new SubEntryProp();
                EntryType item = "entry".equals(kind) ? new EntryType(key) : new SubEntryType(key);
                item.setParent(owner);
                item.setAlias(field.getString("table"));
                item.setDBRouteKey(owner.getDBRouteKey());
                item.setDisplayName(new LocaleString(field.getString("name") == null ? key : field.getString("name")));
                build(item, field.getJSONArray("fields"), "entry".equals(kind) ? "fentryid" : "fdetailid");
                prop.setItemType(item);
                return prop;
            }
            case "text": case "mtext": case "int": case "long": case "decimal": case "date": case "boolean":
                return new FieldProp(kind);
            default:
                throw new IllegalArgumentException("Unknown field type " + kind + " of " + key);
        }
    }
}
