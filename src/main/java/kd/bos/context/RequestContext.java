/*
 * Holds one context per thread: get returns null on a thread where set was never called, and
 * DataEntityCacheManager reads the account id from it, so set must come first on that thread.
 */
package kd.bos.context;

/**
 * The current thread's context, set by the caller as sign-in would.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final String tenantId;
    private final String accountId;

    public RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
