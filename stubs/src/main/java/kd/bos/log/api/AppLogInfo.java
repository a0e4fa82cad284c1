/*
 * Stand-in for the host platform: one operation-log entry (who, where, when, on which business
 * object, and what was done).
 */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private Long userID;
    private Long orgID;
    private String clientIP;
    private String clientType;
    private String clientName;
    private String accountId;
    private String tenantId;
    private String language;
    private Date opTime;
    private String bizObjID;
    private String bizAppID;
    protected String opName;
    protected String opDescription;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return String.format("%tF %<tT user=%s org=%s account=%s tenant=%s client=%s/%s/%s lang=%s app=%s object=%s op=%s: %s",
                opTime, userID, orgID, accountId, tenantId, clientType, clientName, clientIP, language, bizAppID,
                bizObjID, opName, opDescription);
    }
}
