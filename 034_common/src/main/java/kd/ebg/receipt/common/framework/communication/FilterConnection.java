/*
 * Decorator base that holds a wrapped IConnection and forwards the response code and URL to it. It
 * wraps the inner streams in this package's FilterInputStream and FilterOutputStream, passing each
 * one this object. Subclasses supply the four read and write hooks, plus openConnection and
 * closeConnection, which are not implemented here.
 */
package kd.ebg.receipt.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 连接装饰器
 */
public abstract class FilterConnection implements IConnection {


    protected IConnection connection;

    public FilterConnection(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Builds a new wrapper on every call, around whatever stream the inner connection returns.
        return new FilterInputStream(this.connection.getInputStream(), this);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FilterOutputStream(this.connection.getOutputStream(), this);
    }

    @Override
    public int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }

    @Override
    public String getUrl() {
        return this.connection.getUrl();

    }

    /**
     * 返回被装饰的连接
     *
     * @return Connection
     */
    public IConnection getConnection() {
        return this.connection;
    }

    /**
     * 在读取之前的扩展点
     *
     * @param in
     */
    public abstract void beforeRead(InputStream in);

    /**
     * 在读取之后的扩展点
     *
     * @param in
     * @param result       读取的内容
     */
    public abstract void afterRead(InputStream in, byte[] result);

    /**
     * 在写之前的扩展点
     *
     * @param out
     * @param message
     */
    public abstract void beforeWrite(OutputStream out, byte[] message);

    /**
     * 在写之后的扩展点
     *
     * @param out
     * @param message
     */
    public abstract void afterWrite(OutputStream out, byte[] message);

}
