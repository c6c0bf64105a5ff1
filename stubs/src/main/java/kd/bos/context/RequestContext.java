// Host stand-in: who and where the current request runs (thread-bound, set by the runner).
package kd.bos.context;

import java.util.Locale;
import java.util.UUID;

public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    /**
     * These are fixed defaults in this stub; on the platform the tenant, account, user and org
     * come from the signed-in session.
     */
    private String tenantId = "standin";
    private String accountId = "standin_account";
    private String userId = "1";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String xid;
    private long orgId = 100000L;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext create() {
        RequestContext ctx = new RequestContext();
        CURRENT.set(ctx);
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getOrgId() {
        return orgId;
    }

    public Locale getLang() {
        return Locale.SIMPLIFIED_CHINESE;
    }
}
