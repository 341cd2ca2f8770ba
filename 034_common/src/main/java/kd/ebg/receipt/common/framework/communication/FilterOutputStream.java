/*
 * Wraps a connection's output stream so each write is reported to the connection just before and
 * just after it reaches the real stream.
 */
package kd.ebg.receipt.common.framework.communication;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 连接装饰器的输出流：每次写出前回调 beforeWrite，写出后回调 afterWrite，参数为本次写出的内容。
 */
public class FilterOutputStream extends java.io.FilterOutputStream {

    private final FilterConnection connection;

    public FilterOutputStream(OutputStream out, FilterConnection connection) {
        super(out);
        this.connection = connection;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // message is a copy, so a callback that alters it does not change the bytes written.
        // Writing to out directly keeps this from cycling through write(int), which the base
        // class's array write would call per byte.
        byte[] message = Arrays.copyOfRange(b, off, off + len);
        connection.beforeWrite(out, message);
        out.write(b, off, len);
        connection.afterWrite(out, message);
    }
}
