/*
 * Holds the bank business configuration for bank version CRCB_DC: one required text setting, the
 * receipt download address prefix. The framework fills it from its configuration mark for a bank
 * login and exposes it through a read-only getter; its default is empty.
 */
package kd.ebg.receipt.banks.crcb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 重庆农商行直联版银行登录配置：回单文件下载地址前缀。
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CRCB_DC")
public class CrcbDcCommConfig {

    /**
     * 下载地址为 前缀?DownloadFileNme=文件名&electricNo=回单标识，前缀不含问号。
     */
    @EBConfigMark(name = "receipt_download_pre", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    private String receipt_download_pre;

    public String getReceipt_download_pre() {
        return receipt_download_pre;
    }
}
