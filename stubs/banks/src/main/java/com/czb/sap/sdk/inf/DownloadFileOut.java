/** Stand-in for the ZSB_OPA bank's open-platform SDK (com.czb.sap.sdk): a downloaded file. */
package com.czb.sap.sdk.inf;

/** The request's trace number (orgmsgid), resultcode (000000 = success), resultdesc and the file's bytes. */
public class DownloadFileOut {

    private String orgmsgid;
    private String resultcode;
    private String resultdesc;
    private byte[] body;

    public String getOrgmsgid() {
        return orgmsgid;
    }

    public void setOrgmsgid(String orgmsgid) {
        this.orgmsgid = orgmsgid;
    }

    public String getResultcode() {
        return resultcode;
    }

    public void setResultcode(String resultcode) {
        this.resultcode = resultcode;
    }

    public String getResultdesc() {
        return resultdesc;
    }

    public void setResultdesc(String resultdesc) {
        this.resultdesc = resultdesc;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
