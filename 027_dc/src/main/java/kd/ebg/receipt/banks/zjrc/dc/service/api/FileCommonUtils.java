/*
 * Decodes a Base64 string into bytes and writes them to the file at the given path, creating the
 * file first if it does not exist. It returns true once the bytes are flushed and false when an
 * IOException occurs.
 */
package kd.ebg.receipt.banks.zjrc.dc.service.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.apache.commons.codec.binary.Base64;

/**
 @description 浙江农信专用文件工具，用于处理base64编码的文件内容
 */
public class FileCommonUtils {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileCommonUtils.class);
    /**
     @param fileContent 文件内容被base64编码后的字符串
     @param filepath    生成文件的地址
     @description 浙江农信回单，此处使用Base64解码后通过流写入文件.
     */
    public static boolean base64ToFile(String fileContent, String filepath) {
        logger.info("ZJRC------正在将数据流转为文件");
        File file = null;
        FileOutputStream out = null;
        ByteArrayInputStream in = null;
        try {
            // The shared utility is named in full because it has the same simple name as this
            // class.
            file = kd.ebg.receipt.common.utils.FileCommonUtils.getFileByPath(filepath);
            if (!file.exists()) {
                boolean isCreate = file.createNewFile();
                logger.info("创建文件：{}，是否成功：{}", filepath, isCreate);
            }
            byte[] bytes = Base64.decodeBase64(fileContent);
            in = new ByteArrayInputStream(bytes);
            byte[] buffer = new byte[1024];
            // Opening a FileOutputStream without the append flag replaces any earlier content of
            // the file.
            out = new FileOutputStream(file);
            int byteread;
            // Copies in 1024-byte chunks; for example, 2500 decoded bytes are written as 1024,
            // 1024 and 452 bytes.
            while ((byteread = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            logger.error(e.getMessage());
            return false;
        } finally {
            // Each stream is closed in its own try block, so a failure closing the output stream
            // still lets the input stream close.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
                logger.error(ignored.getMessage());
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                logger.error(ignored.getMessage());
            }
            logger.info("ZJRC------生成文件完成");
        }
    }
}
