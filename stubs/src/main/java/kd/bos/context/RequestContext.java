/*
 * Stand-in for the host platform: who calls and where, per thread. The start's settings (account,
 * tenant, user.id, org.id) give the first context; worker threads take a copy of their caller's.
 */
package kd.bos.context;

import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::fromSettings);

    private String accountId;
    private String tenantId;
    private long currUserId;
    private long orgId;
    /**
     * The language, client and login IP are fixed values in this stub, whereas the platform's
     * request context carries the ones of the actual calling session.
     */
    private Lang lang = Lang.zh_CN;
    private String client = "web";
    private String loginIP = "127.0.0.1";

    private static RequestContext fromSettings() {
        RequestContext context = new RequestContext();
        context.accountId = Host.setting("account", "bd_account");
        context.tenantId = Host.setting("tenant", "bd_tenant");
        context.currUserId = Long.parseLong(Host.setting("user.id", "1"));
        context.orgId = Long.parseLong(Host.setting("org.id", "100000"));
        return context;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
