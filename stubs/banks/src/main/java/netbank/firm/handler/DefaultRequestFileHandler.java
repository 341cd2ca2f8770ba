/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): the receiving end of a file download. */
package netbank.firm.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.model.FileBlock;

/**
 * Writes the blocks the file server sends into {@code <path>/<file name>} (block 1 starts the file afresh, later
 * blocks are appended); after the last block it puts the file's path in the channel attribute {@code recvFile},
 * completes the promise and closes the connection. A refusal, a broken connection or an error fails the promise with
 * the reason and closes the connection.
 */
public class DefaultRequestFileHandler extends SimpleChannelInboundHandler<FileBlock> {

    public static final AttributeKey<String> RECV_FILE = AttributeKey.valueOf("recvFile");

    private String path;
    private ChannelPromise promise;

    public void setPath(String path) {
        this.path = path;
    }

    public void setPromise(ChannelPromise promise) {
        this.promise = promise;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FileBlock block) throws IOException {
        if (!block.isOk()) {
            fail(ctx, new DcfirmException(block.getCode(), block.getMessage()));
            return;
        }
        Path file = Paths.get(path).resolve(Paths.get(block.getFileName()).getFileName().toString());
        if (block.getBlockId() <= 1) {
            Files.write(file, block.getData());
        } else {
            Files.write(file, block.getData(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        if (block.isLast()) {
            ctx.channel().attr(RECV_FILE).set(file.toAbsolutePath().toString());
            promise.trySuccess();
            ctx.close();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        promise.tryFailure(new DcfirmException(ExceptionCode.C002.getCode(), "connection closed before the whole file arrived"));
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        fail(ctx, new DcfirmException(ExceptionCode.B214, cause));
    }

    private void fail(ChannelHandlerContext ctx, DcfirmException reason) {
        promise.tryFailure(reason);
        ctx.close();
    }
}
