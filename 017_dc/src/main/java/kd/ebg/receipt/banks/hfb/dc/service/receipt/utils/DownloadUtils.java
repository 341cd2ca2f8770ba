/*
 * Downloads a URL over HTTP and saves the whole body as fileName inside savePath, creating the
 * directory if it is absent. readInputStream first reads the full response into memory, 1024 bytes
 * at a time, and the bytes are then written to the file in one call. Every exception, such as a
 * malformed URL, a connect timeout or a write error, is rethrown wrapped in a ReceiptException.
 * The input and file streams are closed in finally blocks.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class DownloadUtils {
   /**
     * @param urlStr 下载地址
     * @param fileName 文件名
     * @param savePath 文件路径,例如/hfb/file
     */
    public static void download(String urlStr,String fileName,String savePath){
        try {
            URL url = new URL(urlStr);
            // The connection opens on the first getInputStream call, which is the point where the
            // 3000 ms connect timeout applies.
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            //设置超时间为3秒
            conn.setConnectTimeout(3*1000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

            //得到输入流
            InputStream inputStream = conn.getInputStream();
            try {
                //获取字节数组
                byte[] getData = readInputStream(inputStream);
                // mkdirs also creates any missing parent directories of savePath.
                File saveDir = FileCommonUtils.getFileByPath(savePath);
                if(!saveDir.exists()){
                    saveDir.mkdirs();
                }
                // The path is the directory's string form, the platform separator and the name,
                // e.g. "/hfb/file" + "/" + "a.pdf" gives "/hfb/file/a.pdf".
                File file = FileCommonUtils.getFileByPath(saveDir + File.separator + fileName);
                // FileOutputStream replaces any existing file with that name.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(getData);
                } finally {
                    if(fos!=null){
                        fos.close();
                    }
                }
            } finally {
                if(inputStream!=null){
                    inputStream.close();
                }
            }
        }
        catch (Exception e) {
            // Wrapping keeps the original exception as the cause.
            throw new ReceiptException(e);
        }
    }

    /**
     * read input stream.
     * @param inputStream InputStream.
     * @return byte array.
     * @throws IOException when read stream error.
     */
    private static byte[] readInputStream(InputStream inputStream) throws IOException{
        //创建一个缓冲区
        byte[] buffer = new byte[1024];
        //每次读取的长度，如果为-1，代表全部读取完毕
        int len = 0;
        //把从输入流读取的数据存到内存流当中
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // read may fill only part of the buffer, so only len bytes are copied. A 300-byte
            // chunk writes 300 bytes, not 1024. -1 marks the end of the stream.
            while ( (len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            //把内存流中的数据转换成字节数组
            return bos.toByteArray();
        } finally {
            if(bos!=null){
                bos.close();
            }
        }
    }

}
