/** Stand-in for the host platform's audit-log record: who did what, when and from where. */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private String clientIP;
    private String clientName;
    private Date opTime;
    private String clientType;
    private long orgID;
    private long userID;
    private String opDescription;
    private String opName;
    private String bizAppID;
    private String bizObjID;

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    @Override
    public String toString() {
        return "AppLogInfo{opTime=" + opTime + ", opName=" + opName + ", opDescription=" + opDescription
                + ", clientName=" + clientName + ", clientType=" + clientType + ", clientIP=" + clientIP
                + ", orgID=" + orgID + ", userID=" + userID + ", bizAppID=" + bizAppID + ", bizObjID=" + bizObjID + "}";
    }
}
