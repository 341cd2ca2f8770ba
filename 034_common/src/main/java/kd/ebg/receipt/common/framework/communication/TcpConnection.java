/*
 * Wraps a plain TCP socket to the front-end host behind the shared connection interface.
 * openConnection must run before any stream or response-code call: it creates the socket and sets
 * its read timeout. verifyConnection guards every later access and rejects a socket that was never
 * opened, is closed, or is not connected. The caller reads and writes through the socket's own
 * streams, may half-close output, and finishes with closeConnection; getUrl only formats host and
 * port.
 */
package kd.ebg.receipt.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

/**
 * tcp 连接
 */
public class TcpConnection implements IConnection {

    private Socket socket;

    private String host;

    private int port;

    /**
     * Read timeout in minutes; openConnection multiplies it by 60000, so 3 becomes 180000 ms, and
     * 0 gives a socket read that never times out.
     */
    private int timeout;

    public TcpConnection(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public void openConnection() throws IOException {
        try {
            // 长连接, 在请求发起时建立连接
            this.socket = new Socket(host, port);
            // Disables Nagle buffering so small request writes are sent at once instead of waiting
            // to be coalesced.
            socket.setTcpNoDelay(true);
            // 单位：分钟，超时后抛出异常
            socket.setSoTimeout(timeout * 60 * 1000);
        } catch (IOException e) {
            // A failure to connect or to set an option becomes a service exception whose message
            // names host and port.
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("与前置机建立tcp连接异常，%1$s:%2$s", "TcpConnection_5", "ebg-receipt-common",
                            new Object[0]), host, port), e);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        verifyConnection();
        return this.socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        verifyConnection();
        return this.socket.getOutputStream();
    }

    /**
     * Half-closes the socket: the peer sees the end of the request while the input side stays
     * readable for the reply. An already closed socket is left alone.
     */
    protected void shutdownOutput() throws IOException {
        if (!socket.isClosed()) {
            socket.shutdownOutput();
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        // TCP has no status code, so once the socket passes the checks a fixed 200 is reported,
        // letting callers treat it like a successful HTTP reply.
        verifyConnection();
        return 200;
    }

    @Override
    public void closeConnection() {
        // Does nothing when openConnection was never called; a failing close is rethrown as a
        // service exception.
        if (Objects.nonNull(socket)) {
            try {
                this.socket.close();
            } catch (IOException e) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("关闭 socket 连接失败", "TcpConnection_1", "ebg-receipt-common",
                                new Object[0]), e);
            }
        }
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("tcp://").append(host).append(":").append(port);
        return sb.toString();
    }

    /**
     * 验证连接
     */
    private void verifyConnection() {
        // The checks run in this order so the most basic problem is reported first: never opened,
        // then closed locally, then never connected.
        if (Objects.isNull(socket)) {
            throw new IllegalStateException(
                    ResManager.loadKDString("socket 尚未初始化, 请调用 IConnection 的 openConnection 方法", "TcpConnection_2",
                            "ebg-receipt-common", new Object[0]));
        }

        if (socket.isClosed()) {
            throw new IllegalStateException(
                    ResManager.loadKDString("socket 已经关闭", "TcpConnection_3", "ebg-receipt-common",
                            new Object[0]));
        }

        if (!socket.isConnected()) {
            throw new IllegalStateException(
                    ResManager.loadKDString("socket 连接已经断开", "TcpConnection_4", "ebg-receipt-common",
                            new Object[0]));
        }
    }
}
