/*
 * Builds the refusal text for deleting base data records that other data still refers to, using
 * the platform's reference check on the records' primary keys and naming each referencing entity.
 */
package kd.pmc.pmps.util;

import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * Common helpers of the pre-sales application.
 */
public class CommonUtils {

    /**
     * Checks whether other data refers to the given records of entityKey.
     *
     * @return the error text, one sentence per referenced record; "" when none is referenced
     */
    public static String validateBaseRef(DynamicObject[] objs, String entityKey) {
        // Keys are collected in input order, one per record, for a single reference check over all
        // of them.
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        Map<Object, BaseDataCheckRefrenceResult> result = BaseDataRefrenceHelper.checkRefrenced(
                (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityKey), pks, null, null, OperateOption.create());
        StringBuilder msg = new StringBuilder();
        // Walks the records again so that messages follow input order; records missing from the
        // check result or not referenced add nothing.
        for (DynamicObject obj : objs) {
            BaseDataCheckRefrenceResult ref = result.get(obj.getPkValue());
            if (ref != null && ref.isRefence()) {
                String refName = EntityMetadataCache.getDataEntityType(ref.getRefenceKey().getRefEntityKey()).getDisplayName().toString();
                // Each referenced record adds one sentence built from its billno and the
                // referencing entity's display name, joined with no separator.
                msg.append(ResManager.loadKDString("%1$s 已被 %2$s 引用，不能删除。", "CommonUtils_0", "mmc-pmps-common",
                        obj.getString("billno"), refName));
            }
        }
        return msg.toString();
    }
}
