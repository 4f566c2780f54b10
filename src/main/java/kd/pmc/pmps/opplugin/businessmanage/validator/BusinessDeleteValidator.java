/*
 * Rejects deletion of each selected row for which CommonUtils.validateBaseRef, given
 * "pmps_bismanage", returns a non-empty message, attaching that message to the row.
 */
package kd.pmc.pmps.opplugin.businessmanage.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmps.util.CommonUtils;

/**
 * 业务清单删除校验
 */
public class BusinessDeleteValidator extends AbstractValidator{
	@Override
	public void validate() {
        for (final ExtendedDataEntity extend : this.dataEntities) {
            final DynamicObject dyncObj = extend.getDataEntity();
            // The check runs on one entity at a time, so each message is attached to the row that
            // produced it.
            String errMsg = CommonUtils.validateBaseRef(new DynamicObject[]{dyncObj},"pmps_bismanage");
            if (errMsg.length() > 0) {
            	this.addErrorMessage(extend, errMsg);
            }
        }
    }
}
