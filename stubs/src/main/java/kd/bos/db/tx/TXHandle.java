// Host stand-in: a transaction scope; closing it commits unless it was marked for rollback.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Map<String, LinkedHashMap<String, JSONObject>> snapshot = Store.snapshot();
    final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    /** Ends the scope now: commits, or rolls back when it was marked for rollback. */
    public void commit() {
        close();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (rollback) {
            Store.restore(snapshot);
            listeners.forEach(CommitListener::onRollbacked);
        } else {
            listeners.forEach(CommitListener::onCommitted);
        }
        listeners.forEach(l -> l.onEnded(rollback));
    }
}
