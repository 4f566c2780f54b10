// Stand-in of the host API (kd.bos): the current user, org and language (set by the example or a test).
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private String userName = "admin";
    private long orgId = 1L;
    private String lang = "zh_CN";

    public static RequestContext get() {
        return current;
    }

    /** Starts a new context: user 1 (admin), org 1, zh_CN. */
    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
