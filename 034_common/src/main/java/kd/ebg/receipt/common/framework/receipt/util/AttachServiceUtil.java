/*
 * Builds open-platform token URLs from the tenant's cosmic_api_url and reads the optional account
 * ID, both from BusinessPropertyConfig on every call, and forwards file uploads to FileService.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * 回单上传用的开放平台地址和账号，取自当前租户的回单业务参数（cosmic_api_url、cosmic_account_id）。
 */
public class AttachServiceUtil {

    private static final String APP_TOKEN_PATH = "/api/getAppToken.do";

    private static final String ACCESS_TOKEN_PATH = "/api/login.do";

    /**
     * 用 appToken 和用户名换取 accessToken 的地址。
     */
    public static String getAccessTokenUrlCangqiong() {
        // Throws ReceiptException through getApiUrl when no address is configured.
        return getApiUrl() + ACCESS_TOKEN_PATH;
    }

    /**
     * 用 appId 和应用密钥换取 appToken 的地址。
     */
    public static String getAppTokenUrlCangqiong() {
        return getApiUrl() + APP_TOKEN_PATH;
    }

    /**
     * 配置的数据中心账号 ID，未配置时为 null（调用方改用当前请求的账号）。
     */
    public static String getCosmicAccountId() {
        String accountId = BusinessPropertyConfig.getCurrentValue(BusinessPropertyConfig.cosmicAccountId.getKey());
        // A blank value counts as unset; a set value is trimmed.
        return StringUtils.isBlank(accountId) ? null : accountId.trim();
    }

    /**
     * 把文件上传到平台的附件文件服务（回单上传方式"苍穹文件服务"），path 为文件服务中的存放路径，
     * 返回文件服务中文件的路径。
     */
    public static String uploadFile(String path, InputStream in) {
        // Delegates directly; this method neither checks the path nor closes the stream.
        return FileService.upload(path, in);
    }

    /**
     * 配置的开放平台地址，去掉末尾的 "/"；未配置时抛出 ReceiptException。
     */
    private static String getApiUrl() {
        String url = BusinessPropertyConfig.getCurrentValue(BusinessPropertyConfig.cosmicApiUrl.getKey());
        if (StringUtils.isBlank(url)) {
            throw new ReceiptException(ResManager.loadKDString("未配置苍穹开放平台api地址",
                    "AttachServiceUtil_0", "ebg-receipt-common"));
        }
        url = url.trim();
        // Removes every trailing slash so the appended path starts with exactly one: " base// "
        // becomes "base", and the login URL becomes "base/api/login.do".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
