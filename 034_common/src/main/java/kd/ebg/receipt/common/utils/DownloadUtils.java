/*
 * Fetches a URL with an HTTP GET and saves the body to a file. The body is first written to a
 * ".part" file beside the target and moved into place only once the copy has finished. Non-2xx
 * responses and I/O failures become ReceiptException, and the finally block removes any leftover
 * temporary file and disconnects.
 */
package kd.ebg.receipt.common.utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * 通过 HTTP(S) GET 下载文件。
 */
public class DownloadUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadUtils.class);

    /**
     * Three minutes, used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 3 * 60 * 1000;

    /**
     * 下载 url 指向的文件保存为 saveDir/fileName，目录不存在时先创建，已有同名文件会被覆盖。
     * 响应码不是 2xx 或读写失败时抛出 ReceiptException，不留下半截文件。
     *
     * @return 保存后的文件
     */
    public static File download(String url, String fileName, String saveDir) {
        File dir = FileCommonUtils.getFileByPath(saveDir);
        // Missing parent directories are created first; if that fails, the method stops before any
        // connection is opened.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new ReceiptException(String.format(ResManager.loadKDString("创建目录失败：%s",
                    "DownloadUtils_0", "ebg-receipt-common"), saveDir));
        }
        File target = FileCommonUtils.getFileByPath(saveDir, fileName);
        // The temporary name is the file name plus ".part", for example "r.pdf.part", in the same
        // directory as the target.
        File temp = new File(dir, fileName + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new ReceiptException(String.format(ResManager.loadKDString("下载文件失败，响应码：%1$s，地址：%2$s",
                        "DownloadUtils_1", "ebg-receipt-common"), code, url));
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info("文件下载完成：{}", target.getPath());
            return target;
        } catch (ReceiptException e) {
            throw e;
        } catch (Exception e) {
            throw new ReceiptException(String.format(ResManager.loadKDString("下载文件失败：%1$s，地址：%2$s",
                    "DownloadUtils_2", "ebg-receipt-common"), e.getMessage(), url), e);
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // what a failed copy left behind.
            if (temp.exists()) {
                temp.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
