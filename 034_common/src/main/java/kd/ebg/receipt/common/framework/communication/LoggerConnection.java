/*
 * Wraps another IConnection and adds logging around its reads and writes, passing open and close
 * straight through. The read and write hooks log short progress messages, then decode the
 * transferred bytes with a charset and log them, XML-formatted, as a "request" or "response"
 * entry. Every entry goes through writeLogger, which tags the current EBContext with a business
 * sequence ID (created on first use) and an entry type before logging, so entries from one
 * exchange share that ID.
 */
package kd.ebg.receipt.common.framework.communication;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.communication.util.XMLFormat;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * read/write log before and after
 *
 */
public class LoggerConnection extends FilterConnection {

    /**
     * Shared by all instances; the static writeLogger also logs through it.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(LoggerConnection.class);

    public LoggerConnection(IConnection connection) {
        super(connection);
    }

    @Override
    public void openConnection() throws IOException {
        connection.openConnection();
    }

    @Override
    public void closeConnection() {
        connection.closeConnection();
    }

    @Override
    public void beforeRead(InputStream inputStream) {
        writeLog("", ResManager.loadKDString("准备读取数据", "LoggerConnection_0", "ebg-receipt-common", new Object[0]));
    }

    @Override
    public void afterRead(InputStream inputStream, byte[] bytes) {
        // An empty read is logged as end of data and skips decoding, so a charset is only needed
        // once bytes have arrived.
        int length = bytes.length;
        if (length <= 0) {
            writeLog("", ResManager.loadKDString("没有数据可读了", "LoggerConnection_1", "ebg-receipt-common", new Object[0]));
            return;
        }
        writeLog("", String.format(ResManager.loadKDString("读取到了%s字节", "LoggerConnection_11", "ebg-receipt-common", new Object[0]), length));//打印字节长度
        String charsetName = getCharset();
        // Throws IllegalArgumentException when no charset is known, because the bytes cannot be
        // turned into text without one.
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(charsetName),
                ResManager.loadKDString("开发错误，未指定字符集", "LoggerConnection_4", "ebg-receipt-common", new Object[0]));//没有字符集-结束
        Charset charset = Charset.forName(charsetName);
        String text = new String(bytes, charset);
        //上下文要求时，响应不写入日志
        EBContext ebContext = EBContext.getContext();
        // When the context asks not to log responses, the body is not written, but the sequence ID
        // and type are still set on the context as a normal log call would set them.
        if (ebContext != null && ebContext.isRemoveWriteResponseLog()) {
            if (StringUtils.isEmpty(EBContext.getContext().getLogBizSeqID())) {
                EBContext.getContext().setLogBizSeqID(Sequence.gen18Sequence());
            }
            EBContext.getContext().setType("response");
        } else {
            writeLog("response", XMLFormat.formatXml(text, charset));
        }
    }

    @Override
    public void beforeWrite(OutputStream outputStream, byte[] bytes) {
        writeLog("", ResManager.loadKDString("获取输出流成功,准备发送数据", "LoggerConnection_5", "ebg-receipt-common", new Object[0]));
    }

    @Override
    public void afterWrite(OutputStream outputStream, byte[] bytes) {
        int length = bytes.length;
        // Same empty check as afterRead; unlike reads, sent bodies are always logged, with no
        // context switch to suppress them.
        if (length <= 0) {
            writeLog("", ResManager.loadKDString("没有数据可发送了", "LoggerConnection_6", "ebg-receipt-common", new Object[0]));//没有数据了-结束
            return;
        }
        writeLog("", String.format(ResManager.loadKDString("发送了 %s 字节", "LoggerConnection_12", "ebg-receipt-common", new Object[0]), length));
        String charsetName = getCharset();
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(charsetName),
                ResManager.loadKDString("开发错误，未指定字符集", "LoggerConnection_4", "ebg-receipt-common", new Object[0]));//没有指定字符集-结束
        Charset charset = Charset.forName(charsetName);
        String text = new String(bytes, charset);
        writeLog("request", XMLFormat.formatXml(text, charset));
    }

    private String getCharset() {
        // SSLConnection reads and writes its proxy frames as UTF-8, so its traffic is decoded as
        // UTF-8 whatever charset the context holds.
        if (connection instanceof SSLConnection) {
            return "UTF-8";
        } else {
            return EBContext.getContext().getCharsetName();
        }
    }

    public static void writeLogger(String type, String message) {
        // The sequence ID is created only when the context has none, so repeated calls in one
        // context reuse it; the type is overwritten on every call.
        if (StringUtils.isEmpty(EBContext.getContext().getLogBizSeqID())) {
            EBContext.getContext().setLogBizSeqID(Sequence.gen18Sequence());
        }
        EBContext.getContext().setType(type);
        logger.info(message);
    }

    private static void writeLog(String type, String message) {
        writeLogger(type, message);
    }
}
