/*
 * Blocks deleting work package management records that still have audited work packages in the
 * model entity. It gathers the primary keys of the records being deleted and runs one query for
 * model rows that point at those keys. Each record whose key comes back gets an error message.
 */
package kd.pmc.pmpd.opplugin.customer.workpkg;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;

/**
 * <h1>客户工作包-删除校验</h1>
 *
 */
public class CustomerWorkPKGManageDeleteValidator extends AbstractValidator {
    private static final String PMPD_CUSTOMER_WKPKG_MODEL = "pmpd_customer_wkpkg_model";

    @Override
    public void validate() {
        // The HashSet removes repeated primary keys, so the "in" filter lists each key once.
        Set<Object> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            ids.add(dataEntity.getPkValue());
        }

        // An empty selection skips the query entirely and reports nothing.
        if (!ids.isEmpty()) {
            // 查找已审核的工作包所关联的工作包管理
            String selectFields = CommonUtils.getSelects(new String[] { "id", "wkpkgmaid", "billstatus" });
            QFilter idFilter = new QFilter("wkpkgmaid", "in", ids);
            // Only model rows whose billstatus is 'C' count, so a management whose work packages
            // all have other statuses can be deleted.
            idFilter.and(new QFilter("billstatus", "=", 'C'));
            Set<Object> maIds = new HashSet<>(dataEntities.length);
            // The try-with-resources closes the DataSet after the rows are read, including when
            // reading fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet("CustomerWorkPKGManageDeleteValidator",
                    PMPD_CUSTOMER_WKPKG_MODEL, selectFields, new QFilter[] { idFilter }, null)) {
                for (Row row : ds) {
                    maIds.add(row.get("wkpkgmaid"));
                }
            }

            if (!maIds.isEmpty()) {
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // The wkpkgmaid values are compared with the management's own primary key. For
                    // example, deleting managements 1 and 2 while one 'C' row holds wkpkgmaid 2
                    // flags only 2.
                    if (maIds.contains(dataEntity.getPkValue())) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("存在已审核的工作包，不允许删除。",
                                        "CustomerWorkPKGManageDeleteValidator_0", "mmc-pmpd-opplugin"));
                    }
                }
            }
        }
    }
}
