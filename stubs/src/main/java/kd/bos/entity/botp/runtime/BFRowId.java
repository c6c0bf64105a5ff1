// Host stand-in: the id of a row the bill tracker knows: its table, row (entry) id, bill id and the bill's main table.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private Long tableId;
    private Long entryId;
    private Long billId;
    private Long mainTableId;

    public BFRowId() {
    }

    public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.tableId = tableId;
        this.entryId = entryId;
        this.billId = billId;
        this.mainTableId = mainTableId;
    }

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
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
