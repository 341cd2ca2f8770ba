/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): the sending end of a file transfer. */
package netbank.firm.handler;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.model.DownloadRequest;
import netbank.firm.model.FileBlock;

/**
 * With a file to send: answers a {@link DownloadRequest} with the file's blocks of blockSize bytes from block
 * startBlockId (1 = the first block; the last block is flagged, an empty file is one empty last block) and completes
 * the promise once they are written. Without one (receive-only), it passes messages on. An error fails the promise.
 */
public class DefaultResponseFileHandler extends ChannelInboundHandlerAdapter {

    private File sendFile;
    private int blockSize = 4096;
    private int startBlockId = 1;
    private ChannelPromise promise;

    public void setSendFile(File sendFile) {
        this.sendFile = sendFile;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void setStartBlockId(int startBlockId) {
        this.startBlockId = startBlockId;
    }

    public void setPromise(ChannelPromise promise) {
        this.promise = promise;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (sendFile == null || !(msg instanceof DownloadRequest)) {
            ctx.fireChannelRead(msg);
            return;
        }
        try (RandomAccessFile file = new RandomAccessFile(sendFile, "r")) {
            long length = file.length();
            int blockId = Math.max(startBlockId, 1);
            long offset = (long) (blockId - 1) * blockSize;
            do {
                byte[] data = new byte[(int) Math.max(0, Math.min(blockSize, length - offset))];
                file.seek(Math.min(offset, length));
                file.readFully(data);
                offset += data.length;
                FileBlock block = new FileBlock();
                block.setFileName(sendFile.getName());
                block.setBlockId(blockId++);
                block.setData(data);
                block.setLast(offset >= length);
                if (block.isLast()) {
                    ctx.writeAndFlush(block).addListener((ChannelFutureListener) future -> {
                        if (future.isSuccess()) {
                            promise.trySuccess();
                        } else {
                            promise.tryFailure(new DcfirmException(ExceptionCode.B214, future.cause()));
                        }
                    });
                } else {
                    ctx.write(block);
                }
            } while (offset < length);
        } catch (IOException e) {
            promise.tryFailure(new DcfirmException(ExceptionCode.B214, e));
            throw e;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (promise != null) {
            promise.tryFailure(new DcfirmException(ExceptionCode.B214, cause));
        }
        ctx.close();
    }
}
