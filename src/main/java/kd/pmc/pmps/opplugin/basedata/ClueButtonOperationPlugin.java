/*
 * Keeps a clue's cluestatus and precluestatus in step with the button operation being run, and
 * syncs related pmps_clue records. onAddValidators registers the status check and the
 * downstream-bill check. onPreparePropertys makes sure the status fields are loaded for the
 * validators and hooks. beforeExecuteOperationTransaction rewrites both status fields per
 * operation key and writes bills that already exist. afterExecuteOperationTransaction copies a
 * pmps_clueget creator into the matching pmps_clue. precluestatus holds the state that openon,
 * unsure and validclue return to.
 */
package kd.pmc.pmps.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.opplugin.basedata.validator.ClueRefBisManageValidator;
import kd.pmc.pmps.opplugin.basedata.validator.ClueStatusValidator;

/**
 * One plugin serves both pmps_clue and pmps_clueget, so each hook checks billEntityType's name as
 * well as the operation key.
 */
public class ClueButtonOperationPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // ClueStatusValidator checks that the current status allows the operation.
        // ClueRefBisManageValidator only acts on unsure, where it blocks clues that already have a
        // pmps_bismanage bill.
        ClueStatusValidator validator = new ClueStatusValidator();
        ClueRefBisManageValidator cbmvalidator = new ClueRefBisManageValidator();
        e.addValidator(validator);
        e.addValidator(cbmvalidator);
    }
    /**
     * 添加字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded onto the operation's entities, so the validators and the
        // hooks below can read them.
        e.getFieldKeys().add("cluestatus");
        e.getFieldKeys().add("precluestatus");
        e.getFieldKeys().add("speciallogo");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("budget");
        e.getFieldKeys().add("currencyfield");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("businesskind");
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        // The name of the bill type the operation runs on; save and submit only reach the creator
        // sync for pmps_clueget.
        String entityName = billEntityType.getName();
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            //save提交保存操作
            if ((StringUtils.equals("save", operationKey) || StringUtils.equals("submit", operationKey)) && StringUtils.equals("pmps_clueget", entityName)) {
                Object speciallogo = dynamicObject.get("speciallogo");
                //有特殊标识时，将创建人设为线索的业务专员
                if (speciallogo != null && Boolean.parseBoolean(speciallogo.toString())) {
                    DynamicObject creatorObj = dynamicObject.getDynamicObject("creator");
                    QFilter filterBillNo = new QFilter("billno", "=", dynamicObject.get("billno"));
                    // The pmps_clue record is matched by billno and loaded with only
                    // businessmanager. If no clue has that number, nothing is written.
                    DynamicObject clueManageObj = BusinessDataServiceHelper.loadSingle("pmps_clue", "businessmanager", new QFilter[]{filterBillNo});
                    if (clueManageObj != null) {
                        clueManageObj.set("businessmanager", creatorObj);
                        // Saved as a separate call after the operation's own transaction, not as
                        // part of it.
                        SaveServiceHelper.save(new DynamicObject[]{clueManageObj});
                    }
                }
            }
        }
    }

    /**
     * 设置【前线索状态】、【线索状态】
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        String entityName = billEntityType.getName();
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            //记录当前的前线索状态和线索状态
            Object precluestatus = dynamicObject.get("precluestatus");
            Object cluestatus = dynamicObject.get("cluestatus");
            //线索保存逻辑
            if (StringUtils.equals("save", operationKey) && StringUtils.equals("pmps_clue", entityName)) {
                // 销售组织和业务专员都存在时状态为3；只存在其一时状态为2
                Object saleorg = dynamicObject.get("saleorg");
                Object businessmanager = dynamicObject.get("businessmanager");
                // Only for save on pmps_clue. Both fields set gives 3/2, exactly one gives 2/1,
                // and neither leaves both statuses unchanged.
                if (null != saleorg && null != businessmanager) {
                    dynamicObject.set("cluestatus", "3");
                    dynamicObject.set("precluestatus", "2");
                } else if ((null == saleorg && null != businessmanager) || (null != saleorg && null == businessmanager)) {
                    dynamicObject.set("cluestatus", "2");
                    dynamicObject.set("precluestatus", "1");
                }
            }
            //提交
            if (StringUtils.equals("submit", operationKey)) {
                // This chain is separate from the save block above. A save key matches none of its
                // branches, so the save results stand.
                dynamicObject.set("cluestatus", "2");
                dynamicObject.set("precluestatus", "1");
                //反提交
            } else if (StringUtils.equals("unsubmit", operationKey)) {
                dynamicObject.set("cluestatus", "1");
                dynamicObject.set("precluestatus", "2");
                // 将【销售组织】、【业务专员】、【业务类别】、【业务等级】置空
                QFilter filter = new QFilter("billno", "=", dynamicObject.get("billno"));
                // Loaded fresh from the stored pmps_clue with the same billno rather than taken
                // from the in-memory entity. It is then written with its own update call.
                DynamicObject cluemanage = BusinessDataServiceHelper.loadSingle("pmps_clue", "saleorg, businessmanager, businesskind, businesslevel", new QFilter[]{filter});
                if (cluemanage != null) {
                    if (cluemanage.get("saleorg") != null) {
                        // 0 is written as the empty reference id. Only fields that currently hold
                        // a value are touched.
                        cluemanage.set("saleorg", 0);
                    }
                    if (cluemanage.get("businessmanager") != null) {
                        cluemanage.set("businessmanager", 0);
                    }
                    if (cluemanage.get("businesskind") != null) {
                        cluemanage.set("businesskind", 0);
                    }
                    if (cluemanage.get("businesslevel") != null) {
                        cluemanage.set("businesslevel", 0);
                    }
                    SaveServiceHelper.update(cluemanage);
                    // The bill itself carries businesskind and is written below, so it takes the cleared value too.
                    dynamicObject.set("businesskind", cluemanage.get("businesskind"));
                }
                //关闭
            } else if (StringUtils.equals("closeoff", operationKey)) {
                dynamicObject.set("cluestatus", "6");
                dynamicObject.set("precluestatus", cluestatus);
                //反关闭
            } else if (StringUtils.equals("openon", operationKey)) {
                dynamicObject.set("cluestatus", precluestatus);
                dynamicObject.set("precluestatus", "6");
                //取消确认
            } else if (StringUtils.equals("unsure", operationKey)) {
                // Returns to the stored previous state. The validators have already required
                // cluestatus 5 and no pmps_bismanage bill with this billno.
                dynamicObject.set("cluestatus", precluestatus);
                dynamicObject.set("precluestatus", "5");
                //废弃
            } else if (StringUtils.equals("invalidclue", operationKey)) {
                dynamicObject.set("precluestatus", cluestatus);
                dynamicObject.set("cluestatus", "7");
                //反作废
            } else if (StringUtils.equals("validclue", operationKey)) {
                dynamicObject.set("cluestatus", precluestatus);
                dynamicObject.set("precluestatus", "7");
                //审核
            } else if (StringUtils.equals("audit", operationKey)) {
                // Audit and unaudit write fixed values whatever the previous state was.
                dynamicObject.set("precluestatus", "3");
                dynamicObject.set("cluestatus", "4");
                //反审核
            } else if (StringUtils.equals("unaudit", operationKey)) {
                dynamicObject.set("cluestatus", "3");
                dynamicObject.set("precluestatus", "4");
            }
            //设置完值，保存
            if (dynamicObject.getPkValue() != null
                    && QueryServiceHelper.exists(dynamicObject.getDynamicObjectType().getName(), dynamicObject.getPkValue())) {
                // A new bill with no stored row is skipped here and left for the operation itself
                // to persist. Every bill that already exists is written, even when no branch above
                // changed it.
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }
}
