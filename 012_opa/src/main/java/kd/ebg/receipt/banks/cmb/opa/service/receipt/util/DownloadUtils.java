/*
 * Downloads a file over HTTP and saves it under a local directory, creating the directory when it
 * is missing. The whole response body is buffered in memory before it is written to disk. Any
 * failure is rethrown as a ReceiptException.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class DownloadUtils {

    public static void download(String urlStr, String fileName, String savePath) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //设置超时间为3秒
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            //得到输入流
            try (InputStream inputStream = conn.getInputStream()) {
                //获取字节数组
                byte[] getData = readInputStream(inputStream);
                //文件保存位置
                File saveDir = FileCommonUtils.getFileByPath(savePath);
                // Parent directories are created too, so the nested save path does not have to
                // exist beforehand.
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                // saveDir converts to its path string here. FileOutputStream truncates an existing
                // file of the same name, so a repeated download overwrites it.
                File file = FileCommonUtils.getFileByPath(saveDir + File.separator + fileName);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(getData);
                }
            }
        } catch (Exception e) {
            // This also covers HTTP error statuses, for which HttpURLConnection.getInputStream
            // throws an IOException.
            throw new ReceiptException(e);
        }
    }

    /**
     * 从输入流中获取字节数组
     */
    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        // The stream is copied in 1024-byte chunks until read returns -1. Only the first len bytes
        // of each chunk are valid, which is why write uses 0..len.
        byte[] buffer = new byte[1024];
        int len;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }

    /**
     * This is an instance method, unlike download. It turns the IOException from opening the
     * stream into a service exception with a localized message.
     */
    public InputStream getInputStream(HttpURLConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常", "DownloadUtils_0", "ebg-receipt-banks-cmb-opa"), e);
        }
    }

}
