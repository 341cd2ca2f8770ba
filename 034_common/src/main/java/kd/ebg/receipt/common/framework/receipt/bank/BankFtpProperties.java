/*
 * Target object for EBConfigBuilder, which sets the private fields by reflection from the bank
 * login's stored values under the mark names; only getters are exposed.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/**
 * 银行登录的回单获取配置（SFTP / 前置机代理），由 EBConfigBuilder 按 @EBConfigMark 的键从银行登录配置填充。
 * bankFtpPort 为 0 表示未配置。
 */
public class BankFtpProperties {

    /**
     * The default "bank_login" applies when the login stores no value, and it is tried before any
     * plugin default.
     */
    @EBConfigMark(name = "receipt_achieve_way", defaultValue = "bank_login")
    private String receiptAchieveWay;
    @EBConfigMark(name = "bank_ftp_ip")
    private String bankFtpIP;
    /**
     * An int field: a non-numeric stored value is logged and leaves the field at 0.
     */
    @EBConfigMark(name = "bank_ftp_port")
    private int bankFtpPort;
    @EBConfigMark(name = "ftp_path")
    private String ftpPath;
    @EBConfigMark(name = "ftp_user_name")
    private String userName;
    /**
     * PASSWORD makes EBConfigBuilder decrypt the stored value using its record ID before setting
     * it.
     */
    @EBConfigMark(name = "ftp_password", dataType = ConfigDataType.PASSWORD)
    private String password;
    @EBConfigMark(name = "ftp_cert_path")
    private String certPath;
    @EBConfigMark(name = "front_proxy_path")
    private String frontProxyPath;

    public String getReceiptAchieveWay() {
        return receiptAchieveWay;
    }

    public String getBankFtpIP() {
        return bankFtpIP;
    }

    public int getBankFtpPort() {
        return bankFtpPort;
    }

    public String getFtpPath() {
        return ftpPath;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getFrontProxyPath() {
        return frontProxyPath;
    }

    /**
     * 是否支持当日回单，值为字符串 "true"/"false"
     */
    @EBConfigMark(name = "is_support_today_receipt", defaultValue = "false")
    private String isSupportTodayReceipt;

    /**
     * Returns the raw string, not a boolean; compare it with "true" or parse it.
     */
    public String isSupportTodayReceipt() {
        return isSupportTodayReceipt;
    }

}
