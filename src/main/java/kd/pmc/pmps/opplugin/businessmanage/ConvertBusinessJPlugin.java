/*
 * Moves a business record to a new stage when an operation runs on a related bill: a project
 * approval list, a business offer or a follow-up. The bill's type selects the field that
 * references the business record and the event value to look for. For each bill with a reference,
 * the record's strategy is loaded. The first stage row marked automatic whose related event equals
 * that value becomes the record's stage. Bills without a reference, records without a strategy and
 * strategies with no matching row leave the stage unchanged.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.enums.RelatedEventsEnum;
import kd.pmc.pmps.enums.UpdateTypeEnum;

/**
 * 关联单据操作时 按商机策略自动更新商机阶段
 */
public class ConvertBusinessJPlugin extends AbstractOperationServicePlugIn {

    /**
     * 重写事件 添加关联字段
     *
     * @param e 事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("relatbill");
        e.getFieldKeys().add("businessid");
        e.getFieldKeys().add("businessno");
        // The project approval's source type, read with relatbill.
        e.getFieldKeys().add("basis");
    }

    /**
     * 事务开启时 按单据类型判断事件 进行商机阶段的更新
     *
     * @param e 事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] objects = e.getDataEntities();
        // The type of the first entity picks the branch, and every entity in the call is then
        // handled with that branch's field and event.
        String entityName = objects[0].getDataEntityType().getName();
        switch (entityName) {
            case "pmpd_pjapprolist_new":
                convertBusinessJd(objects, "relatbill", RelatedEventsEnum.RELATEDEVENT_SIX.getVal());
                break;
            case "pmps_businessoffer":
                convertBusinessJd(objects, "businessid", RelatedEventsEnum.RELATEDEVENT_FIVE.getVal());
                break;
            case "pmps_bisfollowup":
                convertBusinessJd(objects, "businessno", RelatedEventsEnum.RELATEDEVENT_FOUR.getVal());
                break;
            // Other bill types pass through with no change to any business record.
            default:
                break;
        }
    }

    /**
     * 实现功能 符合条件的修改商机阶段
     *
     * @param objects 被修改或者添加的动态实体
     * @param businessName 商机关联字段名
     * @param eventValue 查询事项值
     */
    private void convertBusinessJd(DynamicObject[] objects, String businessName, String eventValue) {
        for (DynamicObject dynamicObject : objects) {
            DynamicObject business = dynamicObject.getDynamicObject(businessName);
            //relatbill 只有来源为商机管理时才处理
            if (businessName.equals("relatbill") && !"pmps_bismanage".equals(dynamicObject.getString("basis"))) {
                business = null;
            }
            if (business != null) {
                // The record is loaded in full by id so that its strategy can be read and its
                // stage saved.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(business.get("id"), "pmps_bismanage");
                DynamicObject businessstrategyid = obj.getDynamicObject("businessstrategyid");
                if (businessstrategyid != null) {
                    DynamicObject businessstrategy = BusinessDataServiceHelper.loadSingle(businessstrategyid.get("id"), "pmps_businessstrategy");
                    DynamicObjectCollection colection = businessstrategy.getDynamicObjectCollection("businessstageentryentity");
                    Iterator iterator = colection.iterator();
                    //取第一条自动更新且事件相符的阶段
                    while (iterator.hasNext()) {
                        DynamicObject o = (DynamicObject) iterator.next();
                        String event = o.getString("eventsrelated");
                        String updatetype = o.getString("updatetype");
                        // Example: a follow-up bill and stage rows (manual, event four),
                        // (automatic, event four), (automatic, event four) give the second row's
                        // stage, and the loop stops there.
                        if (updatetype.equals(UpdateTypeEnum.AUTOMATIC.getVal()) && eventValue.equals(event)) {
                            obj.set("businessstageid", o.getDynamicObject("stagename"));
                            // Each matched record is saved on its own inside the operation's
                            // transaction.
                            SaveServiceHelper.update(obj);
                            break;
                        }
                    }
                }
            }
        }
    }
}
