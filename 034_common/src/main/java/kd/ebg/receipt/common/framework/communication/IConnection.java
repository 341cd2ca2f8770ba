/*
 * Connection contract shared by the transports and their wrappers. ConnectionFactory returns
 * these, and callers open one, use its streams and response code, then close it. getUrl describes
 * the target.
 */
package kd.ebg.receipt.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection根接口
 */
public interface IConnection {

    /**
     * 连接建立
     */
    void openConnection() throws IOException;

    /**
     *
     * @return InputStream
     */
    InputStream getInputStream() throws IOException;

    /**
     *
     * @return OutputStream
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * 状态码
     *
     * @return int
     */
    int getResponseCode() throws IOException;

    /**
     * 连接关闭
     */
    void closeConnection();

    String getUrl();

}
