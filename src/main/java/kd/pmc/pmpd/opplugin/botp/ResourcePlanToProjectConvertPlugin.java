/*
 * Sets ismain on each converted project. A project becomes the main record only when no existing
 * project for the same device is already main outside two excluded states. Targets without a
 * device keep whatever ismain the mapping gave them.
 */
package kd.pmc.pmpd.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据资源计划单判断是否为主记录
 */
public class ResourcePlanToProjectConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        if (entitys == null) {
            return;
        }
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject devices = dynamicObject.getDynamicObject("devices");
            if(devices != null) {
                // The device's primary key is cast to Long and unboxed into the long parameter.
                dynamicObject.set("ismain",isMainProject((Long) devices.getPkValue()));
            }
        }
    }

    /**
     * 查询是否为主记录，查询到为否，未查询到为是
     */
    private boolean isMainProject(long deviceId) {
        QFilter[] qFilters = {
                new QFilter("devices", "=", deviceId),
                new QFilter("ismain", "=", true),
                new QFilter("prjstate", "!=", 696208292405629952L),
                new QFilter("prjstate", "!=", 696208189016036352L)
        };
        // Returns true when no project matches all four filters. This happens for a device's first
        // project, or for one whose earlier main projects are all in the two excluded states.
        return !QueryServiceHelper.exists("pmpd_project", qFilters);
    }
}
