/*
 * Logs the account, transaction date, address and file name, then hands the HTTP download to the
 * shared DownloadUtils, so any exception raised there reaches the caller unchanged.
 */
package kd.ebg.receipt.banks.crcb.dc.service.receipt.api;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.DownloadUtils;

/**
 * 按下载地址（HTTP GET）下载回单文件，保存为 destDir/fileName
 */
public class DownloadFileImpl {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadFileImpl.class);

    public static void download(String accNo, LocalDate transDate, String url, String fileName, String destDir) {
        logger.info("重庆农商行回单文件下载-{}-{}-地址：{}-文件：{}", accNo, transDate, url, fileName);
        DownloadUtils.download(url, fileName, destDir);
    }
}
