/*
 * Sets the package status of the bills in the batch whose write flag is true, and picks that
 * status from the operation type.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.pmc.pmps.business.workpackage.WorkPackageServcieHelper;

public class CustomerWorkPkgAddOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("write");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String type = (String) this.operateMeta.get("type");
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Bills whose write flag is false are left out; CustomerWorkPkgAddAuditOp sets the flag to
        // true.
        List<Object> ids = Stream.of(dynamicObjects).filter(i -> i.getBoolean("write")).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        // "submit" maps to "B", "audit" maps to "C", and every other type keeps "A".
        String status = "A";
        if(StringUtils.equals("submit", type)){
            status = "B";
        }else if(StringUtils.equals("audit", type)){
            status = "C";
        }

        WorkPackageServcieHelper.updateAllPackageStatus(ids, status, this.billEntityType.getDBRouteKey());
    }
}
