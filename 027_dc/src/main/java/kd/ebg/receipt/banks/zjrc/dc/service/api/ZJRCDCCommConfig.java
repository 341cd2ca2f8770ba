/*
 * Holds the per-login bank settings for bank version ZJRC_DC. The annotations mark every field as
 * required text with an empty default. The request builders load this config through
 * EBConfigBuilder with the current bank login ID. corpNo and opNo fill the request header, and the
 * sign settings make up the forwarded URL.
 */
package kd.ebg.receipt.banks.zjrc.dc.service.api;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 @description 浙江农信配置
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "ZJRC_DC")
public class ZJRCDCCommConfig {
    /**
     * Sent as custNo in each request header that getCommonHeader builds.
     */
    @EBConfigMark(name = "CORP_NO", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String corpNo;
    /**
     * Sent as userId in each request header. The configuration key is "OpNo", while the field name
     * is opNo.
     */
    @EBConfigMark(name = "OpNo", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    //交易中会用到此字段
    public String opNo;
    /**
     * The request builders read warrantType from the request's paramsMap, not from this field.
     */
    @EBConfigMark(name = "warrantType", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    //请根据自身企业选择不同的电子回单印章业务号
    public String warrantType;

    /**
     * The configuration key is "frontProxy_Port", which differs from the field name.
     */
    @EBConfigMark(name = "frontProxy_Port", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String frontPort;

    /**
     * Host part of the url parameter that getPostParams builds, placed between the protocol and
     * the port.
     */
    @EBConfigMark(name = "SING_SERVER_IP", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String SING_SERVER_IP;

    /**
     * Port placed after the colon in the url parameter. The configuration key is "signPort".
     */
    @EBConfigMark(name = "signPort", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String SIGN_PORT;

    /**
     * Scheme placed before "://" in the url parameter.
     */
    @EBConfigMark(name = "signProtocol", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String signProtocol;

    /**
     * Path after host:port in FetchBankReceiptImpl.getPostParams. DownLoadBankReceiptImpl uses the
     * fixed path /bce/bceElecWarrent.do instead.
     */
    @EBConfigMark(name = "BANK_REQUST_URI", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String BANK_REQUST_URI;

    public String getCorpNo() {
        return corpNo;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getOpNo() {
        return opNo;
    }

    public void setOpNo(String opNo) {
        this.opNo = opNo;
    }

    public String getWarrantType() {
        return warrantType;
    }

    public void setWarrantType(String warrantType) {
        this.warrantType = warrantType;
    }

    public String getFrontPort() {
        return frontPort;
    }

    public void setFrontPort(String frontPort) {
        this.frontPort = frontPort;
    }

    public String getSING_SERVER_IP() {
        return SING_SERVER_IP;
    }

    public void setSING_SERVER_IP(String SING_SERVER_IP) {
        this.SING_SERVER_IP = SING_SERVER_IP;
    }

    public String getSIGN_PORT() {
        return SIGN_PORT;
    }

    public void setSIGN_PORT(String SIGN_PORT) {
        this.SIGN_PORT = SIGN_PORT;
    }

    public String getSignProtocol() {
        return signProtocol;
    }

    public void setSignProtocol(String signProtocol) {
        this.signProtocol = signProtocol;
    }

    public String getBANK_REQUST_URI() {
        return BANK_REQUST_URI;
    }

    public void setBANK_REQUST_URI(String BANK_REQUST_URI) {
        this.BANK_REQUST_URI = BANK_REQUST_URI;
    }
}
