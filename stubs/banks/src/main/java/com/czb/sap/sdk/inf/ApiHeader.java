/** Stand-in for the ZSB_OPA bank's open-platform SDK (com.czb.sap.sdk): the header of an API call. */
package com.czb.sap.sdk.inf;

/** The API called (msgtype) and the caller's trace number. */
public class ApiHeader {

    private String msgtype;
    private String traceno;

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getTraceno() {
        return traceno;
    }

    public void setTraceno(String traceno) {
        this.traceno = traceno;
    }
}
