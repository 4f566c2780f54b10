// Part of the host stand-in: pushes source bills into new target bills by the conversion rule on the target's (or the source's) schema.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;

public final class ConvertEngine {
    /** Links source -> target the pushes made: [source entity, source id, target entity, target id]. */
    private static final List<Object[]> LINKS = new ArrayList<>();

    private ConvertEngine() {
    }

    public static synchronized List<Object[]> links() {
        return LINKS;
    }

    /** Makes one target bill of each source bill, runs the rule's plug-ins, saves the targets and records the links. */
    public static List<DynamicObject> push(String source, String target, Object[] sourceIds, OperateOption option) {
        MainEntityType srcType = Metadata.get(source);
        MainEntityType tgtType = Metadata.get(target);
        JSONObject rule = rule(tgtType, srcType);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : OperationEngine.list(rule, "plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) OperationEngine.instance(name.toString());
            plugin.setContext(srcType, tgtType, option == null ? OperateOption.create() : option);
            plugins.add(plugin);
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(query);
        }
        StringBuilder select = new StringBuilder("id");
        for (String field : query.getSrcFields()) {
            select.append(',').append(path(srcType, field)).append(" as ").append(field);
        }
        List<DynamicObject> targets = new ArrayList<>();
        List<Object> sources = new ArrayList<>();
        List<DynamicObject> origins = new ArrayList<>();
        Map<Object, DynamicObject> sourceBills = new LinkedHashMap<>();
        List<ExtendedDataEntity> extended = new ArrayList<>();
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (Object id : sourceIds) {
            DynamicObject sourceBill = Store.load(source, id);
            if (sourceBill == null) {
                throw new IllegalArgumentException("No " + source + " with id " + id);
            }
            sourceBills.put(sourceBill.getPkValue(), sourceBill);
            // A rule with "entry" makes one target of each row of that source entry (row fields over header fields).
            String split = rule.getString("entry");
            List<DynamicObject> units = split == null ? java.util.Collections.singletonList(null) : sourceBill.getDynamicObjectCollection(split);
            for (DynamicObject unit : units) {
                DynamicObject targetBill = new DynamicObject(tgtType);
                map(sourceBill, targetBill, tgtType);
                if (unit != null) {
                    map(unit, targetBill, tgtType);
                }
                JSONObject fields = rule.getJSONObject("fields");
                for (String field : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
                    String from = fields.getString(field);
                    Object value = unit != null && unit.containsProperty(from) ? unit.get(from) : sourceBill.get(from);
                    int dot = field.indexOf('.');
                    if (dot > 0) {
                        // entry.field: the first row of the target entry
                        DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(field.substring(0, dot));
                        (targetRows.isEmpty() ? targetRows.addNew() : targetRows.get(0)).set(field.substring(dot + 1), value);
                    } else {
                        targetBill.set(field, value);
                    }
                }
                // A rule's "values": fixed values of target fields.
                JSONObject values = rule.getJSONObject("values");
                for (String field : values == null ? new java.util.HashSet<String>() : values.keySet()) {
                    targetBill.set(field, values.get(field));
                }
                if (tgtType.getBillNo() != null) {
                    targetBill.set(tgtType.getBillNo(), CodeRules.next(target));
                }
                QFilter[] byId = unit == null ? new QFilter[]{new QFilter("id", "=", sourceBill.getPkValue())}
                        : new QFilter[]{new QFilter("id", "=", sourceBill.getPkValue()), new QFilter(split + ".id", "=", unit.getPkValue())};
                DynamicObjectCollection rows = Query.rows(source, select.toString(), byId, null, -1);
                for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                    fldProperties.put(p.getName(), (DynamicProperty) p);
                }
                ExtendedDataEntity one = new ExtendedDataEntity(targetBill, targets.size(), 0);
                one.setValue("ConvertSource", new ArrayList<>(rows));
                one.setValue("SourceRowsGroupKey", new SourceRowsGroupKey(new Object[]{sourceBill.getPkValue()}));
                targets.add(targetBill);
                sources.add(sourceBill.getPkValue());
                origins.add(unit == null ? sourceBill : unit);
                extended.add(one);
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, extended);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set, fldProperties));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(new AfterConvertEventArgs(set, fldProperties));
        }
        for (int i = 0; i < targets.size(); i++) {
            Store.save(targets.get(i));
            synchronized (ConvertEngine.class) {
                LINKS.add(new Object[]{source, Values.toLong(sources.get(i)), target, Values.toLong(targets.get(i).getPkValue())});
            }
        }
        // A rule's "writeback" (source field -> target field) sets each source row (or bill) from its target, and stores the sources.
        JSONObject writeBack = rule.getJSONObject("writeback");
        if (writeBack != null) {
            for (int i = 0; i < targets.size(); i++) {
                for (String field : writeBack.keySet()) {
                    origins.get(i).set(field, targets.get(i).get(writeBack.getString(field)));
                }
            }
            sourceBills.values().forEach(Store::save);
        }
        return targets;
    }

    /** The rule on the target's schema that names the source, else the one on the source's schema that names the target. */
    private static JSONObject rule(MainEntityType tgtType, MainEntityType srcType) {
        JSONObject rule = rule(tgtType, "source", srcType.getName());
        rule = rule != null ? rule : rule(srcType, "target", tgtType.getName());
        if (rule == null) {
            throw new IllegalArgumentException("No conversion rule " + srcType.getName() + " -> " + tgtType.getName());
        }
        return rule;
    }

    private static JSONObject rule(MainEntityType type, String side, String entity) {
        JSONArray rules = type.getSchema().getJSONArray("conversions");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            if (entity.equals(rules.getJSONObject(i).getString(side))) {
                return rules.getJSONObject(i);
            }
        }
        return null;
    }

    /** The dotted path of a field key in the source: a header field, or entry.field. */
    private static String path(MainEntityType type, String field) {
        if (type.getProperty(field) != null) {
            return field;
        }
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            if (entity.getValue() != type && entity.getValue().getProperty(field) != null) {
                return entity.getKey() + "." + field;
            }
        }
        return field;
    }

    /** Copies the fields (and entries, row by row) of the same key, but the key, bill number and status. */
    private static void map(DynamicObject source, DynamicObject target, DynamicObjectType targetType) {
        MainEntityType main = targetType instanceof MainEntityType ? (MainEntityType) targetType : null;
        for (IDataEntityProperty p : targetType.getProperties()) {
            String name = p.getName();
            if (p.getOrdinal() == 0 || !source.containsProperty(name) || "seq".equals(name)
                    || main != null && (name.equals(main.getBillNo()) || name.equals(main.getBillStatus()))) {
                continue;
            }
            IDataEntityProperty sp = source.getDynamicObjectType().getProperty(name);
            if (p instanceof DynamicCollectionProperty != sp instanceof DynamicCollectionProperty) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target.get(p);
                for (DynamicObject sourceRow : (DynamicObjectCollection) source.get(sp)) {
                    DynamicObject row = rows.addNew();
                    map(sourceRow, row, ((DynamicCollectionProperty) p).getItemType());
                }
            } else {
                target.set(p, source.get(sp));
            }
        }
    }
}
