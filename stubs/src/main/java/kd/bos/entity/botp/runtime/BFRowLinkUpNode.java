// Host stand-in: one bill row in an upstream link tree, with the source rows it was made from.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The source rows of this row, each with its own sources. */
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
