/*
 * Holds the SPDB_DC bank-business settings that EBConfigBuilder fills for one bank login from the
 * key in each EBConfigMark. pushWay picks the receipt channel in BankReceiptFetchListImpl.
 * biSignIp and biSignPort give the host and port that Signature posts to.
 */
package kd.ebg.receipt.banks.spdb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 浦发银行回单配置，键与 SpdbDcMetaDataImpl.getBankLoginReceiptBaseConfig 声明的一致。
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "SPDB_DC")
public class SPDBDCCommConfig {

    /**
     * 银行文件推送通道：SFTP 或 API（WJ01 接口）
     */
    @EBConfigMark(name = "pushWay", configName = "", dataType = ConfigDataType.OPTON, optionValues = {"SFTP", "API"}, defaultValue = "API", desc = "", required = true)
    private String pushWay;

    /**
     * Optional in the form, yet Signature builds its URL from this host and biSignPort, so signing
     * fails with a service exception when either one is blank.
     */
    @EBConfigMark(name = "biSignIp", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = false)
    private String biSignIp;

    /**
     * Declared as TEXT in the form but bound to an Integer. Signature unboxes it when building its
     * URL, so a null here ends in that call's wrapped exception.
     */
    @EBConfigMark(name = "biSignPort", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = false)
    private Integer biSignPort;

    @EBConfigMark(name = "biSafeIP", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = false)
    private String biSafeIP;

    @EBConfigMark(name = "biSafeFilePort", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = false)
    private Integer biSafeFilePort;

    public String getPushWay() {
        return pushWay;
    }

    public String getBiSignIp() {
        return biSignIp;
    }

    public Integer getBiSignPort() {
        return biSignPort;
    }

    public String getBiSafeIP() {
        return biSafeIP;
    }

    public Integer getBiSafeFilePort() {
        return biSafeFilePort;
    }
}
