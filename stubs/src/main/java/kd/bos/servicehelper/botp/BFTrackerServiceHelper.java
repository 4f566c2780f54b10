// Stand-in of the host API (kd.bos): reads back the source -> target links the convert engine recorded.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.stub.ConvertEngine;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** The bills pushed from each given bill that still exist; a bill without any has no entry. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        Map<Long, BFRowLinkDownNode> nodes = new HashMap<>();
        for (Long billId : billIds) {
            for (Object[] link : ConvertEngine.links()) {
                if (entityNumber.equals(link[0]) && billId.equals(Values.toLong(link[1]))
                        && Store.raw((String) link[2], link[3]) != null) {
                    nodes.computeIfAbsent(billId, id -> new BFRowLinkDownNode(entityNumber, id))
                            .getChildren().add(new BFRowLinkDownNode((String) link[2], Values.toLong(link[3])));
                }
            }
        }
        return nodes;
    }
}
