// Host stand-in: the current transaction scopes of this thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(name);
        SCOPES.get().push(handle);
        return handle;
    }

    /**
     * This stub always opens a new scope; the platform's required joins the current transaction
     * when one exists.
     */
    public static TXHandle required(String name) {
        return requiresNew(name);
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }

    /** Tells the listener when the current scope ends; outside any scope it is told at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = SCOPES.get().peek();
        if (current == null) {
            listener.onCommitted();
            listener.onEnded(false);
        } else {
            current.listeners.add(listener);
        }
    }
}
