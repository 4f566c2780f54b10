/*
 * Checks that converting a difference report into a job card (mpdm_mrocardroute) takes the
 * creating org from the request context, the customer and maintenance model from option variables,
 * and the card number from the report's customer job card number.
 */
package kd.pmc.pmpd.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class WorkPackReportToWorkCardConvertPlguinTest {
    @Test
    void cardOfAMissingCustomerCardGetsOrgCustomerAndModel() {
        Host.reset();
        // Org 7, customer 2001 and model 3002 are seeded so that the ids the conversion sets refer
        // to stored records.
        Host.loadData("{\"bos_org\": [{\"id\": 7, \"number\": \"MRO\"}], \"bd_customer\": [{\"id\": 2001}], \"mpdm_maintenancemodel\": [{\"id\": 3002}],"
                + " \"pmpd_difference_report\": [{\"id\": 9002, \"workpackageid\": 1, \"customer_jobcardno\": \"C-400\","
                + " \"customer_jobcardversion\": \"R1\", \"differencetype\": \",defect,\"}]}");
        // This org id is expected back as the card's createorg.
        RequestContext.get().setOrgId(7L);
        OperateOption option = OperateOption.create();
        // The variables are passed as strings and asserted as the long ids 2001 and 3002 on the
        // stored card.
        option.setVariableValue("customerId", "2001");
        option.setVariableValue("maintenanceModelId", "3002");
        List<DynamicObject> cards = Host.convert("pmpd_difference_report", "mpdm_mrocardroute", new Object[]{9002L}, option);
        DynamicObject card = BusinessDataServiceHelper.loadSingle(cards.get(0).getPkValue(), "mpdm_mrocardroute");
        assertEquals(7L, card.getLong("createorg_id"));
        assertEquals(2001L, card.getLong("customer_id"));
        assertEquals(3002L, card.getLong("materialtype_id"));
        assertEquals("C-400", card.getString("cardnum"));
    }
}
