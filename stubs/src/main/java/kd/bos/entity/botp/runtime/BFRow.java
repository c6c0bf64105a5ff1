// Host stand-in: a row found by the bill tracker.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
