/*
 * Wraps a connection's input stream so the connection is told when reading starts and receives the
 * whole body when it ends. Every byte returned by either read overload is also copied into
 * readBytes. The started and finished flags guard the two callbacks. Reading again after
 * end-of-stream, or closing afterwards, therefore does not repeat afterRead, and close still
 * reports whatever was collected if the stream was abandoned early.
 */
package kd.ebg.receipt.common.framework.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 连接装饰器的输入流：第一次读取前回调 beforeRead，
 * 读到流末尾或关闭时把读到的全部内容交给 afterRead（只回调一次，没有读到内容时为空数组）。
 */
public class FilterInputStream extends java.io.FilterInputStream {

    private final FilterConnection connection;

    private final ByteArrayOutputStream readBytes = new ByteArrayOutputStream();

    private boolean started = false;

    private boolean finished = false;

    public FilterInputStream(InputStream in, FilterConnection connection) {
        super(in);
        this.connection = connection;
    }

    @Override
    public int read() throws IOException {
        beforeRead();
        int b = super.read();
        if (b == -1) {
            afterRead();
        } else {
            readBytes.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        beforeRead();
        // java.io.FilterInputStream.read(byte[]) delegates to this overload, so whole-array reads
        // are captured too; a count of 0 appends nothing.
        int count = super.read(b, off, len);
        if (count == -1) {
            afterRead();
        } else {
            readBytes.write(b, off, count);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        try {
            afterRead();
        } finally {
            super.close();
        }
    }

    private void beforeRead() {
        if (!started) {
            started = true;
            connection.beforeRead(in);
        }
    }

    private void afterRead() {
        if (!finished) {
            finished = true;
            connection.afterRead(in, readBytes.toByteArray());
        }
    }
}
