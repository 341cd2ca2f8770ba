/** Stand-in for the ZSB_OPA bank's open-platform SDK (com.czb.sap.sdk): the request for a file. */
package com.czb.sap.sdk.inf;

/** The file's id (as an API answer named it) and the caller's trace number. */
public class DownloadFileIn {

    private String traceno;
    private String fileid;

    public String getTraceno() {
        return traceno;
    }

    public void setTraceno(String traceno) {
        this.traceno = traceno;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }
}
