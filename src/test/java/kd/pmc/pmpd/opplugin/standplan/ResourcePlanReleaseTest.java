/*
 * Checks the release operation on resource plans. Release clones a plan into a published copy or
 * updates an existing copy, and carries changes to related projects, orders and record bills. Each
 * test reloads the release example data, and the release helper passes the field map and
 * difference map files as option text on every call. The second test deletes the release field
 * setting first, to show that without it every changed entry is copied.
 */
package kd.pmc.pmpd.opplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** Release of resource plans, on examples/release/data.json with the options of fieldmap.json and difmap.json. */
class ResourcePlanReleaseTest {
    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/release/data.json")));
    }

    /**
     * Re-reads both map files on each call and reports only overall success, so tests check
     * outcomes by loading stored data.
     */
    private static boolean release(Object... ids) throws IOException {
        OperateOption option = OperateOption.create();
        option.setVariableValue("fieldMap", Files.readString(Path.of("examples/release/fieldmap.json")));
        option.setVariableValue("difMap", Files.readString(Path.of("examples/release/difmap.json")));
        return OperationServiceHelper.executeOperate("release", "pmpd_resourceplan", ids, option).isSuccess();
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void releaseClonesOrUpdatesThePublishedCopyAndUpdatesProjectsAndOrders() throws IOException {
        assertTrue(release(2101L, 2102L));
        // Loads only the listed fields of the published RP-10, found by its bill number together
        // with pulishstatus 1.
        DynamicObject clone = BusinessDataServiceHelper.loadSingle("pmpd_resourceplan", "pulishstatus,billstatus,billtype,isnosetotail",
                new QFilter[]{new QFilter("billno", "=", "RP-10"), new QFilter("pulishstatus", "=", "1")});
        // The clone is stored audited, with the resource-plan bill type and its nose-to-tail flag
        // off.
        assertEquals("C", clone.getString("billstatus"));
        assertEquals(1383409494045763584L, clone.getLong("billtype.id"));
        assertFalse(clone.getBoolean("isnosetotail"));
        // Plan 2103 is the copy that releasing 2102 updates, so its arrival matches 2102's.
        DynamicObject copy = load(2103, "pmpd_resourceplan");
        assertEquals(load(2102, "pmpd_resourceplan").getDate("estiapproachtime"), copy.getDate("estiapproachtime"));
        DynamicObject repair = copy.getDynamicObjectCollection("entry_repair").get(0);
        // The copy ends with work-scope detail 88 on its first repair row, one project row and no
        // milestone rows.
        assertEquals(88L, repair.getDynamicObjectCollection("workscopedetail").get(0).getLong("fbasedataid.id"));
        assertEquals(1, copy.getDynamicObjectCollection("entry_project").size());
        assertTrue(copy.getDynamicObjectCollection("milestoneentry").isEmpty());
        // A null filter queries every record; two are expected after this release.
        DynamicObjectCollection records = QueryServiceHelper.query("pmpd_resourceplan_record", "resourceplan,adjustresult_tag", null);
        assertEquals(2, records.size());
        // Order 98's warehouse and project 46's planned start follow the released plan.
        assertEquals(97L, load(98, "pom_mftorder").getLong("reqwarehouse.id"));
        assertEquals(copy.getDate("estiapproachtime"), load(46, "pmpd_project").getDate("planstartdate"));
    }

    @Test
    void withoutReleaseFieldSettingEveryChangedEntryIsCopied() throws IOException {
        // Removing setting 601 before the release makes it copy both project rows of 2102 into
        // 2103 instead of one.
        DeleteServiceHelper.delete("pmpd_releasefieldsetting", new QFilter("id", "=", 601L).toArray());
        assertTrue(release(2102L));
        assertEquals(2, load(2103, "pmpd_resourceplan").getDynamicObjectCollection("entry_project").size());
    }
}
