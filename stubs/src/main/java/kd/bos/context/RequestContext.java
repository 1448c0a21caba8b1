// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.context;

/** 当前请求：用户、会话、客户端与上下文路径，可设置。 */
public class RequestContext {
    /**
     * This stub keeps one shared context for all threads, while the platform keeps the current
     * request's context per thread.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private String globalSessionId = "session-1";
    private String client = "mobile";
    private String clientFullContextPath = "http://localhost/";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
