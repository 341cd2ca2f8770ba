/** Stand-in for the host platform's request context: one per thread, installed with create() or set(). */
package kd.bos.context;

/**
 * create() takes the tenant, account and user ids from the system properties ebg.tenant, ebg.account and ebg.user;
 * the caller may change the tenant and account ids with the setters.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private long orgId;
    private String client;
    private String loginIP;
    private String traceId;

    /** The context of the current thread, or null when none is installed. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Installs the given context on the current thread (null removes it). */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /** Creates a context from the system properties, installs it on the current thread and returns it. */
    public static RequestContext create() {
        RequestContext context = new RequestContext();
        context.tenantId = System.getProperty("ebg.tenant", "ebg");
        context.accountId = System.getProperty("ebg.account", "ebg");
        context.userId = System.getProperty("ebg.user", "1");
        context.loginIP = "127.0.0.1";
        set(context);
        return context;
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

    /**
     * These are never set here, so the org id stays 0 and the client and trace id stay null; the
     * host platform fills them from the login.
     */
    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getTraceId() {
        return traceId;
    }
}
