// Host stand-in: a global session: its scene, route, business type/info and registered branches.
// It waits for the transaction it was begun in; on commit each branch is dispatched (a call
// recorded like a remote call, standin.Remote), on rollback the branches are dropped. Outside a
// transaction, or once committed, a registered branch is dispatched at once.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.Remote;

public class ECSession implements CommitListener {
    private static final Log log = LogFactory.getLog(ECSession.class);
    private final String xid = UUID.randomUUID().toString().replace("-", "");
    private final String scenesCode;
    private final DBRoute route;
    private final List<Object[]> branches = new ArrayList<>();
    private String businessType;
    private List<String> businessInfo;
    private boolean async;
    private boolean committed;

    ECSession(String scenesCode, DBRoute route) {
        this.scenesCode = scenesCode;
        this.route = route;
    }

    public String getXid() {
        return xid;
    }

    public String getScenesCode() {
        return scenesCode;
    }

    void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo;
    }

    void setAsync(boolean async) {
        this.async = async;
    }

    /** A branch: the service "cloud/app/service[.method]", its parameter and its own business info. */
    void register(String service, Param param, List<String> branchInfo) {
        branches.add(new Object[] {service, param, branchInfo});
        if (committed) {
            dispatch();
        }
    }

    private void dispatch() {
        for (Object[] branch : branches) {
            Map<String, Object> session = new LinkedHashMap<>();
            session.put("scenesCode", scenesCode);
            session.put("route", route == null ? null : route.getRouteKey());
            session.put("businessType", businessType);
            session.put("businessInfo", branch[2] != null ? branch[2] : businessInfo);
            session.put("async", async);
            Remote.call((String) branch[0], new Object[] {branch[1], session});
        }
        branches.clear();
    }

    @Override
    public void onCommitted() {
        committed = true;
        dispatch();
    }

    @Override
    public void onRollbacked() {
        log.info("global session {} ({}) dropped {} branch(es) on rollback", xid, scenesCode, branches.size());
        branches.clear();
    }

    @Override
    public void onEnded(boolean rollbacked) {
        if (DtxContext.getDtxSession() == this) {
            DtxContext.setDtxSession(null);
        }
    }
}
