/*
 * Rejects a record whose industry L1 already appears together with any of its work areas on
 * another record of the same entity. For each record it gathers the selected area ids and queries
 * other records with the same industry and any of those areas. It then reports each of the
 * record's own areas that matches a returned industry-area pair.
 */
package kd.pmc.pmpd.opplugin.workinghours.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自定义的校验器，
 * 行业+工作区域 组合存在校验器
 * 
 */
public class ProfessionaAreaValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity entity : entities) {

            // A new set is made for each record, so the areas of one record never carry into the
            // next query.
            Set<Object> areas = new HashSet<>(entities.length*2);

            DynamicObject obj = entity.getDataEntity();
            DynamicObject trade = obj.getDynamicObject("professionalone");

            // Records without an industry, or with no work areas, are not checked.
            if (trade == null) {
                continue;
            }

            DynamicObjectCollection area = obj.getDynamicObjectCollection("workareas");
            if (area.isEmpty()) {
                continue;
            }
            // 收集当前单据的工作区域
            for (DynamicObject ar : area) {
                areas.add(ar.get("fbasedataid_id"));
            }

            // 行业级别为自己行业+ 工作区域至少有一个相同
            DynamicObjectCollection tradeRelations = this.queryTradeRelation(trade.getPkValue(), areas, obj.getPkValue());
            //如果已存在的数据没有相同的组合，则不进行组合校验
            if (null == tradeRelations || tradeRelations.isEmpty()) {
                continue;
            }
            // Example: this record has industry T1 with areas A1 and A2, and another record has T1
            // with A2. Only A2 matches, so there is one message with the numbers of T1 and A2.
            for (DynamicObject ar : area) {
                long tradeId = (long) trade.getPkValue();
                DynamicObject are = ar.getDynamicObject("fbasedataid");
                long areaId = (long) are.getPkValue();
                for (DynamicObject tradeRelation : tradeRelations) {
                    long eTradeId = tradeRelation.getLong(0);
                    long eAreaId = tradeRelation.getLong(1);
                    if (tradeId == eTradeId && areaId == eAreaId) {
                        this.addErrorMessage(
                                entity,
                                String.format(ResManager.loadKDString("行业L1：%1$s ，工作区域：%2$s 系统存在该组合数据。", "ProfessionaAreaValidator_0", "mmc", new Object[0]),
                                        trade.getString("number"),
                                        are.getString("number")));
                        // The break ends the scan for this area only, so each matching area gives
                        // a single message while the other areas are still checked.
                        break;
                    }
                }
            }
        }
    }

    /**
     * The result columns follow the select order: index 0 is the industry id and index 1 is the
     * area id.
     */
    private DynamicObjectCollection queryTradeRelation(Object tarde, Set<Object> areas,Object pk) {
        QFilter filter = new QFilter("professionalone", "=", tarde);
        filter.and("workareas.fbasedataid", "in", areas);
        // With a null pk nothing is excluded, so every stored record takes part in the check.
        if (pk!=null){
            filter.and("id", "!=", pk);
        }
        return QueryServiceHelper.query(entityKey, "professionalone,workareas.fbasedataid", filter.toArray());
    }
}
