/*
 * Reads bank responses and writes bank requests as text, taking the charset from the current
 * EBContext and falling back to UTF-8. IO failures are rethrown as service exceptions. The read
 * and send methods do not close their streams, so callers keep ownership and close them with the
 * quiet helpers, which log and swallow close errors.
 */
package kd.ebg.receipt.common.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 银行通讯的读写工具：按当前业务上下文的字符集编解码，IO 异常转成业务异常抛出。
 */
public class IOUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(IOUtils.class);

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Size of each read chunk. It only affects how many read calls are made, not the result.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * 读到流结束，按 getCharsetName() 解码。
     */
    public static String readFully(InputStream inputStream) {
        return readFully(inputStream, getCharsetName());
    }

    public static String readFully(InputStream inputStream, String charsetName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int len;
            // Blocks until the stream reports end with -1, so a peer that keeps the connection
            // open without closing it makes this wait. The stream itself is not closed here.
            while ((len = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("读取银行响应失败",
                    "IOUtils_0", "ebg-receipt-common"), e);
        }
        // Decoding happens once over all the collected bytes, so a multi-byte character split
        // across two chunks still decodes correctly. An unknown charset name makes Charset.forName
        // throw.
        return new String(bytes.toByteArray(), Charset.forName(charsetName));
    }

    /**
     * 按 getCharsetName() 编码写出并 flush，不关闭流。
     */
    public static void sendFully(OutputStream outputStream, String content) {
        try {
            // The whole content is encoded in one step. A null content throws
            // NullPointerException, which is outside the IOException handling.
            outputStream.write(content.getBytes(Charset.forName(getCharsetName())));
            outputStream.flush();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("发送银行请求失败",
                    "IOUtils_1", "ebg-receipt-common"), e);
        }
    }

    /**
     * 当前业务上下文的字符集；没有上下文或未设置时为 UTF-8。
     */
    public static String getCharsetName() {
        EBContext context = EBContext.getLoggerContext();
        if (context == null || StringUtils.isEmpty(context.getCharsetName())) {
            return DEFAULT_CHARSET;
        }
        return context.getCharsetName();
    }

    public static void closeInputStreamQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            logger.warn("关闭输入流失败：{}", e.getMessage());
        }
    }

    public static void closeOutputStreamQuietly(OutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            logger.warn("关闭输出流失败：{}", e.getMessage());
        }
    }
}
