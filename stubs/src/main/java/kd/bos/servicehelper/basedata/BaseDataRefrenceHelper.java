// Stand-in of the host API (kd.bos): looks through the stored records for references to base data.
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;

public final class BaseDataRefrenceHelper {
    private BaseDataRefrenceHelper() {
    }

    /**
     * One result per given pk: referenced when a base data or multi base data field of a stored record (header or
     * entry row) of an entity in refEntityKeys (null: any) and not in ignoreRefEntityKeys holds it.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(BasedataEntityType type, Object[] pks,
            Set<String> refEntityKeys, Set<String> ignoreRefEntityKeys, OperateOption option) {
        Map<String, BaseDataCheckRefrenceResult> byId = new LinkedHashMap<>();
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            result.put(pk, byId.computeIfAbsent(String.valueOf(pk), k -> new BaseDataCheckRefrenceResult()));
        }
        for (String entity : Store.entities()) {
            if ((refEntityKeys == null || refEntityKeys.contains(entity))
                    && (ignoreRefEntityKeys == null || !ignoreRefEntityKeys.contains(entity))) {
                for (DynamicObject record : Store.rows(entity)) {
                    find(type.getName(), entity, record, byId);
                }
            }
        }
        return result;
    }

    private static void find(String baseKey, String entity, DynamicObject row, Map<String, BaseDataCheckRefrenceResult> byId) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof BasedataProp && baseKey.equals(((BasedataProp) p).getBaseEntityId())) {
                mark(byId, (DynamicObject) row.get(p), entity, p.getParent().getAlias(), p.getAlias());
            } else if (p instanceof MulBasedataProp && baseKey.equals(((MulBasedataProp) p).getBaseEntityId())) {
                for (DynamicObject item : (DynamicObjectCollection) row.get(p)) {
                    mark(byId, item.getDynamicObject("fbasedataid"), entity, item.getDynamicObjectType().getAlias(), "fbasedataid");
                }
            } else if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                for (DynamicObject child : (DynamicObjectCollection) row.get(p)) {
                    find(baseKey, entity, child, byId);
                }
            }
        }
    }

    private static void mark(Map<String, BaseDataCheckRefrenceResult> byId, DynamicObject ref, String entity, String table, String column) {
        BaseDataCheckRefrenceResult result = ref == null ? null : byId.get(String.valueOf(ref.getPkValue()));
        if (result != null && !result.isRefence()) {
            result.setRefenceKey(new BaseDataRefenceKey(entity, table, column));
        }
    }
}
