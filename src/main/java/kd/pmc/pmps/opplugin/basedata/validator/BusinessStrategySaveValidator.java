package kd.pmc.pmps.opplugin.basedata.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmps.enums.UpdateTypeEnum;

/**
 * @Description 更新方式为自动时,关联事件必录ON SAVE
 *
 */
public class BusinessStrategySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity obj : this.dataEntities) {
            DynamicObjectCollection coll=obj.getDataEntity().getDynamicObjectCollection("businessstageentryentity");
            for(DynamicObject dObject:coll){
                // An empty eventsrelated (null or blank) counts as missing. One
                // error is added per offending entry, so a bill can get several messages.
                if( (UpdateTypeEnum.AUTOMATIC.getVal().equals(dObject.getString("updatetype"))) &&StringUtils.isBlank(dObject.getString("eventsrelated")) ){
                    addErrorMessage(obj, ResManager.loadKDString("更新方式为自动时,关联事件必录!","BusinessStrategySaveValidator_0",
                            "mmc-pmpd-opplugin", new Object[0]));
                }
            }
        }

    }

}
