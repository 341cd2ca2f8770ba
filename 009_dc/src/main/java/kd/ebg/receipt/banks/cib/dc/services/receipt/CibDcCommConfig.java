/*
 * Holds the CIB_DC bank-business settings for fetching the receipt list and downloading receipts.
 * Each public field is bound through EBConfigMark to the tag named in its name attribute, with
 * empty-string defaults and empty configName and desc. Every setting is required except
 * receiptDownloadIp. The password is declared with PASSWORD type rather than TEXT. The getters and
 * setters only read and write the matching field.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 兴业银行回单业务配置
 *
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CIB_DC")
public class CibDcCommConfig {

    /**
     * 回单获取列表-clientId-标签：CID
     */
    @EBConfigMark(name = "CID",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    public String receiptFetchListClientId;

    /**
     * 回单获取列表-用户号-标签：OpNo
     */
    @EBConfigMark(name = "OpNo",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    public String receiptFetchListUserId;

    /**
     * 回单获取列表-密码-标签：pwd
     */
    @EBConfigMark(name = "pwd",
            configName = "",
            dataType = ConfigDataType.PASSWORD,
            defaultValue = "",
            desc = "",
            required = true)
    public String receiptFetchListPwd;

    /**
     * 回单下载-ip-标签：receiptDownloadIp
     */
    @EBConfigMark(name = "receiptDownloadIp",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = false)
    public String receiptDownloadIp;

    /**
     * 回单下载-端口号-标签：receiptDownloadPort
     */
    @EBConfigMark(name = "receiptDownloadPort",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    public String receiptDownloadPort;

    /**
     * 回单下载-文件接收路径-标签：fileReceivePath
     */
    @EBConfigMark(
            name = "fileReceivePath",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    public String fileReceivePath;


    public String getReceiptFetchListClientId() {
        return receiptFetchListClientId;
    }

    public void setReceiptFetchListClientId(String receiptFetchListClientId) {
        this.receiptFetchListClientId = receiptFetchListClientId;
    }

    public String getReceiptFetchListUserId() {
        return receiptFetchListUserId;
    }

    public void setReceiptFetchListUserId(String receiptFetchListUserId) {
        this.receiptFetchListUserId = receiptFetchListUserId;
    }

    /**
     * Returns the password exactly as the field holds it; nothing here masks or transforms it.
     */
    public String getReceiptFetchListPwd() {
        return receiptFetchListPwd;
    }

    public void setReceiptFetchListPwd(String receiptFetchListPwd) {
        this.receiptFetchListPwd = receiptFetchListPwd;
    }

    /**
     * The port is declared as TEXT, so callers receive a string and must parse it themselves; a
     * non-numeric value is not rejected here.
     */
    public String getReceiptDownloadPort() {
        return receiptDownloadPort;
    }

    public void setReceiptDownloadPort(String receiptDownloadPort) {
        this.receiptDownloadPort = receiptDownloadPort;
    }

    public String getFileReceivePath() {
        return fileReceivePath;
    }

    public void setFileReceivePath(String fileReceivePath) {
        this.fileReceivePath = fileReceivePath;
    }

    /**
     * This is the only setting marked not required, so callers should expect it may be blank.
     */
    public String getReceiptDownloadIp() {
        return receiptDownloadIp;
    }

    public void setReceiptDownloadIp(String receiptDownloadIp) {
        this.receiptDownloadIp = receiptDownloadIp;
    }
}
