// Host stand-in: told when the transaction it was added to ends.
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
