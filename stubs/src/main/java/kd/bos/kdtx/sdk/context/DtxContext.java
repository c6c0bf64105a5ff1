// Host stand-in: the global session open on this thread.
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxContext {
    private static final ThreadLocal<ECSession> SESSION = new ThreadLocal<>();

    public static ECSession getDtxSession() {
        return SESSION.get();
    }

    public static void setDtxSession(ECSession session) {
        SESSION.set(session);
    }
}
