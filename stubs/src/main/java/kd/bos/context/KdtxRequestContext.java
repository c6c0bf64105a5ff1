// Host stand-in: the distributed-transaction side of the request: the id of the global session
// open on this thread, if any.
package kd.bos.context;

import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.kdtx.sdk.context.DtxContext;

public class KdtxRequestContext {
    private static final KdtxRequestContext INSTANCE = new KdtxRequestContext();

    public static KdtxRequestContext get() {
        return INSTANCE;
    }

    public String getXid() {
        ECSession session = DtxContext.getDtxSession();
        return session == null ? null : session.getXid();
    }
}
