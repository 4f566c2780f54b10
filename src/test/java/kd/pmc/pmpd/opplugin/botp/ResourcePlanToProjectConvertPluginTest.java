/*
 * Checks the ismain flag of projects converted from resource plans, depending on the main project
 * already held by each plan's device.
 */
package kd.pmc.pmpd.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanToProjectConvertPluginTest {
    @Test
    void projectIsMainUnlessItsDeviceHasALiveMainProject() {
        Host.reset();
        // Two main projects, on devices 31 and 32, differ only in prjstate; plans RP-1 and RP-2
        // overhaul those devices.
        Host.loadData("{\"pmpd_project\": ["
                + "{\"id\": 51, \"devices\": 31, \"ismain\": true, \"prjstate\": 4001},"
                + "{\"id\": 52, \"devices\": 32, \"ismain\": true, \"prjstate\": 696208292405629952}],"
                + "\"pmpd_resourceplan\": [{\"id\": 21, \"billno\": \"RP-1\", \"overdevice\": 31},"
                + "{\"id\": 22, \"billno\": \"RP-2\", \"overdevice\": 32}]}");
        // The assertions rely on the converted projects coming back in the order of the source ids
        // 21, 22.
        List<DynamicObject> projects = Host.convert("pmpd_resourceplan", "pmpd_project", new Object[]{21L, 22L}, OperateOption.create());
        // The project from plan 21 (device 31, whose project 51 has prjstate 4001) is stored as
        // not main, while the one from plan 22 is stored as main.
        assertFalse(BusinessDataServiceHelper.loadSingle(projects.get(0).getPkValue(), "pmpd_project").getBoolean("ismain"));
        assertTrue(BusinessDataServiceHelper.loadSingle(projects.get(1).getPkValue(), "pmpd_project").getBoolean("ismain"));
    }
}
