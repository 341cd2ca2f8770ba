/** Stand-in for the ZSB_OPA bank's open-platform SDK (com.czb.sap.sdk): the enterprise application's settings. */
package com.czb.sap.sdk.config;

/**
 * The merchant (openid), its application (appid, appkey), the API and file addresses, and the CFCA certificate
 * files. The stand-in authenticates requests with appkey (see ServiceBean); the certificates are kept as given.
 */
public class EntAppConfig {

    private String openid;
    private String appid;
    private String appkey;
    private String baseurl;
    private String fileurl;
    private byte[] cfcafile;
    private String cfcapwd;
    private byte[] cerfile;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public String getFileurl() {
        return fileurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public byte[] getCfcafile() {
        return cfcafile;
    }

    public void setCfcafile(byte[] cfcafile) {
        this.cfcafile = cfcafile;
    }

    public String getCfcapwd() {
        return cfcapwd;
    }

    public void setCfcapwd(String cfcapwd) {
        this.cfcapwd = cfcapwd;
    }

    public byte[] getCerfile() {
        return cerfile;
    }

    public void setCerfile(byte[] cerfile) {
        this.cerfile = cerfile;
    }
}
