/*
 * Sends one request to the bank over a new TCP connection to the host and port in the bank login's
 * properties. It returns the reply decoded with the same charset. The request is written in full,
 * then the output side is shut so the server sees the end of input, and the reply is read through
 * PsbcSocketUtil.readTcpByte.
 */
package kd.ebg.receipt.banks.psdc.dc.service.receipt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class SocketSender {

    private static EBGLogger log = EBGLogger.getInstance().getLogger(SocketSender.class);

    /**
     * 发送报文
     *
     * @param requestMsg
     * @param bankLogin
     * @param charset
     * @return
     */
    public static String sendRequest(String requestMsg, String bankLogin, String charset) {
        //读取银行登录参数
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLogin);
        Socket socket = null;
        log.info("邮储银行-创建tcp连接：{}:{}", loginProperties.getIp(), loginProperties.getPort());
        try {
            log.info("邮储银行-tcp连接-发送报文-{}", requestMsg);
            // The 30000 ms timeout applies to each blocking read, not to the whole exchange. Any
            // IOException from connecting, writing or reading, including a read timeout or an
            // unknown charset in getBytes, ends in the catch below as a ReceiptException with a
            // link error message.
            socket = new Socket(loginProperties.getIp(), loginProperties.getPort());
            // 关闭Nagle算法，数据立即发送
            socket.setTcpNoDelay(true);
            // 读取超时30秒
            socket.setSoTimeout(30000);
            //向服务端发送数据
            OutputStream outputStream = socket.getOutputStream();
            //按指定字符集编码
            outputStream.write(requestMsg.getBytes(charset));
            outputStream.flush();
            // Half-closing after the flush tells the server the request is complete while the
            // reply can still be read.
            socket.shutdownOutput();
            InputStream stream = socket.getInputStream();
            //读取收到的数据包
            byte[] bytes = PsbcSocketUtil.readTcpByte(stream, "10", charset);
            String rspStr = "";
            try {
                rspStr = new String(bytes, charset);
                log.info("邮储银行-tcp连接-接收报文-{}", rspStr);
            } catch (UnsupportedEncodingException e) {
                log.error("不支持的字符集", e);
            }
            socket.shutdownInput();
            return rspStr;
        } catch (IOException e) {
            String msg = ErrorMsgUtil.getLinkErrorMSG(e.getMessage());
            log.error(msg, e);
            throw new ReceiptException(msg, e);
        } finally {
            // The socket is closed on every path, and a failure to close is ignored so it cannot
            // replace the result or the original error.
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
