/*
 * Requests the bill number, adds a delete validator, and at the end of the delete transaction sets
 * status 4 on every clue whose bill number matches a deleted business record. The billno field is
 * added in onPreparePropertys so that it is filled on the entities read in
 * endOperationTransaction. All matched clues are saved together in one call.
 */
package kd.pmc.pmps.opplugin.businessmanage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.opplugin.businessmanage.validator.BusinessDeleteValidator;

/**
 * 商机管理的删除方法
 *  删除单据之后 将对应线索单据的状态改为4
 */
public class BusinessDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * 重写方法 添加操作字段
     * 添加字段billno
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
    }

    /**
     * 重写方法 添加校验规则
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BusinessDeleteValidator());
    }


    /**
     * 操作完成后 删除完单据 对应的线索单据更改状态
     * @param e 事务中完成后的具体参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entitys = e.getDataEntities();
        List<String>  billnos = new ArrayList<>(8);
        //获取到各个的单据编号
        for (DynamicObject entity : entitys) {
            billnos.add(entity.getString("billno"));
        }
        // An "in" filter lets one query cover all deleted bills; clues with no matching number are
        // left unchanged.
        QFilter filter = new QFilter("billno", "in",billnos);
        QFilter[] filters = {filter};
        //获取到指定的线索
        DynamicObject[] colls = BusinessDataServiceHelper.load("pmps_clue", "billno,cluestatus", filters);
        // When no clue matches, nothing is saved.
        if (colls != null && colls.length > 0){
            for (DynamicObject obj : colls) {
                obj.set("cluestatus",4);
            }
            SaveServiceHelper.save(colls);
        }
    }

}
