// Host stand-in: begins a global session on this thread and registers branches into it (ECSession).
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.context.DtxContext;

public class ECGlobalSession {
    public static void begin(String scenesCode, DBRoute route, GlobalSessionType type) {
        begin(scenesCode, route);
    }

    public static void begin(String scenesCode, DBRoute route, Propagation propagation) {
        begin(scenesCode, route);
    }

    private static void begin(String scenesCode, DBRoute route) {
        ECSession session = new ECSession(scenesCode, route);
        // Outside a transaction the session counts as committed at once (and stays open on the thread).
        TX.addCommitListener(session);
        DtxContext.setDtxSession(session);
    }

    private static ECSession current() {
        ECSession session = DtxContext.getDtxSession();
        if (session == null) {
            throw new IllegalStateException("no global session begun");
        }
        return session;
    }

    public static void register(String cloudId, String appId, String serviceName, Param param) {
        current().register(cloudId + "/" + appId + "/" + serviceName, param, null);
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param, String method) {
        current().register(cloudId + "/" + appId + "/" + serviceName + "." + method, param, null);
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param, String method,
            List<String> businessInfo) {
        current().register(cloudId + "/" + appId + "/" + serviceName + "." + method, param, businessInfo);
    }

    public static void setBusinessType(String businessType) {
        current().setBusinessType(businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        current().setBusinessInfo(businessInfo);
    }

    public static void setAsync(boolean async) {
        current().setAsync(async);
    }
}
