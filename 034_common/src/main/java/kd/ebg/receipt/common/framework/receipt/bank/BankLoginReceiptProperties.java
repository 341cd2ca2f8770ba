/*
 * Filled by EBConfigBuilder; with no stored value and no plugin default the field stays null,
 * because the mark sets no default.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/**
 * 银行登录的回单下载方式配置：isNSyncDownloadReceipt 为 "on"/"off"（异步下载开关）。
 */
public class BankLoginReceiptProperties {

    @EBConfigMark(name = "isNSyncDownloadReceipt")
    private String isNSyncDownloadReceipt;

    public String getIsNSyncDownloadReceipt() {
        return isNSyncDownloadReceipt;
    }

}
