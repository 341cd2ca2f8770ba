/*
 * Messages for missing SFTP settings; getMsg loads the localized text on every call instead of
 * caching a string.
 */
package kd.ebg.receipt.common.framework.receipt.constant;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * 可重试的回单获取错误（SFTP 连接参数缺失），getMsg 返回多语言提示。
 */
public enum RetryErrorEnum {

    BANK_FTP_IP_IS_EMPTY(new MultiLangEnumBridge("银行SFTP服务器IP为空，请检查银行登录配置。", "RetryErrorEnum_0", "ebg-receipt-common")),

    BANK_FTP_PORT_IS_EMPTY(new MultiLangEnumBridge("银行SFTP服务器端口为空，请检查银行登录配置。", "RetryErrorEnum_1", "ebg-receipt-common")),

    FTP_USER_NAME_IS_EMPTY(new MultiLangEnumBridge("SFTP用户名为空，请检查银行登录配置。", "RetryErrorEnum_2", "ebg-receipt-common"));

    private MultiLangEnumBridge msg;

    RetryErrorEnum(MultiLangEnumBridge msg) {
        this.msg = msg;
    }

    /**
     * Calls loadKDString each time, so no text is fixed when the enum class loads.
     */
    public String getMsg() {
        return msg.loadKDString();
    }
}
