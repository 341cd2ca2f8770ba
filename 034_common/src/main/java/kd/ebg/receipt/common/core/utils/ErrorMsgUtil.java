/*
 * Builds the localized messages shown when receipt download or bank communication fails. Texts
 * come from ResManager under the ebg-receipt-common project, and a null cause is shown as empty
 * text.
 */
package kd.ebg.receipt.common.core.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

/**
 * 拼装回单文件下载、银行通讯失败时给用户看的提示信息。
 */
public class ErrorMsgUtil {

    /**
     * SFTP/前置机代理下载回单文件失败的提示，fileName 为空时不显示文件名。
     */
    public static String getSFTPErrorMSG(String fileName, String causeMsg) {
        if (StringUtils.isEmpty(fileName)) {
            // Uses a different resource key from the named-file case, because the two texts take
            // different argument counts.
            return String.format(ResManager.loadKDString("下载回单文件失败，请检查回单获取方式及SFTP/前置机代理配置：%s",
                    "ErrorMsgUtil_0", "ebg-receipt-common"), nullToEmpty(causeMsg));
        }
        return String.format(ResManager.loadKDString("下载回单文件[%1$s]失败，请检查回单获取方式及SFTP/前置机代理配置：%2$s",
                "ErrorMsgUtil_1", "ebg-receipt-common"), fileName, nullToEmpty(causeMsg));
    }

    /**
     * 与银行前置机建立连接或通讯失败的提示，以 receipt_i18n 的 CONNECT_ERROR 文本开头。
     */
    public static String getLinkErrorMSG(String causeMsg) {
        // The configured text takes priority. The built-in localized text is used only when the
        // property is null or empty.
        String connectError = PropertiesConstantsUtils.getValue("CONNECT_ERROR");
        if (StringUtils.isEmpty(connectError)) {
            connectError = ResManager.loadKDString("与银行前置机通讯失败", "ErrorMsgUtil_2", "ebg-receipt-common");
        }
        return String.format(ResManager.loadKDString("%1$s，请检查前置机地址、端口及网络是否正常：%2$s",
                "ErrorMsgUtil_3", "ebg-receipt-common"), connectError, nullToEmpty(causeMsg));
    }

    private static String nullToEmpty(String str) {
        // Keeps the word "null" out of user-facing messages.
        return str == null ? "" : str;
    }
}
