/*
 * Blocks unsure on clues that already have a downstream pmps_bismanage bill with the same billno.
 * All selected bills are checked with one query, and an error is added to each bill that has a
 * match.
 */
package kd.pmc.pmps.opplugin.basedata.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 1、单据中已有下游单据应用，不能反确认ON unSure
 *
 */
public class ClueRefBisManageValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey=this.getOperateKey();
        if("unsure".equals(operateKey)) {
            ExtendedDataEntity[] currentDataEntities = this.getDataEntities();
            // Keyed by billno. Entities sharing a billno collapse to the last one, so only that
            // entity can receive the error.
            Map<String, ExtendedDataEntity>values=new HashMap<>(8);
            for(ExtendedDataEntity eEntity:currentDataEntities){
                DynamicObject dataEntity=eEntity.getDataEntity();
                String billno=dataEntity.getString("billno");
                values.put(billno, eEntity);
            }
            QFilter filter=new QFilter("billno","in",values.keySet());
            QFilter[] filters=new QFilter[]{filter};
            // A single query for every selected billno, selecting billno only; the try block
            // closes the DataSet. Any returned row means a downstream bill exists.
            try (DataSet ds = QueryServiceHelper.queryDataSet("unSureQueryAlgo", "pmps_bismanage", "billno", filters, "billno")) {
                while(ds.hasNext()) {
                    Row row = ds.next();
                    String billno = row.getString("billno");
                    if(values.get(billno)!=null) {
                        addErrorMessage(values.get(billno), ResManager.loadKDString("已存在下游单据，不能反确认。","ClueRefBisManageValidator_0", "mmc-pmpd-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
