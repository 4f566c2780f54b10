// Stand-in of the host API (kd.bos): a bill in a link tree, with the bills pushed from it.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkDownNode {
    private final String entityNumber;
    private final Long billId;
    private final List<BFRowLinkDownNode> children = new ArrayList<>();

    public BFRowLinkDownNode(String entityNumber, Long billId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public List<BFRowLinkDownNode> getChildren() {
        return children;
    }
}
