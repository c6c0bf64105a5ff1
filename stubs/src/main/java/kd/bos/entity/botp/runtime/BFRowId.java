// Host stand-in: the id of a row the bill tracker knows: its table, row (entry) id, bill id and the bill's main table.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long tableId;
    private final Long entryId;
    private final Long billId;
    private final Long mainTableId;

    public BFRowId(Long tableId, Long entryId, Long billId, Long mainTableId) {
        this.tableId = tableId;
        this.entryId = entryId;
        this.billId = billId;
        this.mainTableId = mainTableId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Objects.equals(tableId, ((BFRowId) o).tableId)
                && Objects.equals(entryId, ((BFRowId) o).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, entryId);
    }
}
