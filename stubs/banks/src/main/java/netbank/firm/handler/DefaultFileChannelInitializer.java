/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): the framing of the file-transfer connection. */
package netbank.firm.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;

import java.nio.charset.StandardCharsets;
import java.util.List;

import netbank.firm.model.DownloadRequest;
import netbank.firm.model.FileBlock;

/**
 * Frames: a 4-byte big-endian length, then the message: type byte 1 = {@link DownloadRequest} (fileId, fileName,
 * startNum, blockSize), 2 = {@link FileBlock} (code, message, fileName, blockId, last, data); a text is a 2-byte length
 * and its UTF-8 bytes, a number 4 bytes, a flag 1 byte, data a 4-byte length and the bytes. Both ends (client and the
 * bank's file server) use the same framing.
 */
public class DefaultFileChannelInitializer extends ChannelInitializer<SocketChannel> {

    private static final int MAX_FRAME = 1 << 20;
    private static final byte REQUEST = 1;
    private static final byte BLOCK = 2;

    @Override
    protected void initChannel(SocketChannel channel) {
        channel.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME, 0, 4, 0, 4), new LengthFieldPrepender(4),
                new MessageCodec());
    }

    private static final class MessageCodec extends MessageToMessageCodec<ByteBuf, Object> {

        @Override
        protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) {
            ByteBuf buf = ctx.alloc().buffer();
            if (msg instanceof DownloadRequest) {
                DownloadRequest request = (DownloadRequest) msg;
                buf.writeByte(REQUEST);
                writeText(buf, request.getFileId());
                writeText(buf, request.getFileName());
                buf.writeInt(request.getStartNum());
                buf.writeInt(request.getBlockSize());
            } else if (msg instanceof FileBlock) {
                FileBlock block = (FileBlock) msg;
                buf.writeByte(BLOCK);
                writeText(buf, block.getCode());
                writeText(buf, block.getMessage());
                writeText(buf, block.getFileName());
                buf.writeInt(block.getBlockId());
                buf.writeBoolean(block.isLast());
                buf.writeInt(block.getData().length);
                buf.writeBytes(block.getData());
            } else {
                buf.release();
                throw new IllegalArgumentException("not a file-transfer message: " + msg);
            }
            out.add(buf);
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
            byte type = buf.readByte();
            if (type == REQUEST) {
                DownloadRequest request = new DownloadRequest();
                request.setFileId(readText(buf));
                request.setFileName(readText(buf));
                request.setStartNum(buf.readInt());
                request.setBlockSize(buf.readInt());
                out.add(request);
            } else if (type == BLOCK) {
                FileBlock block = new FileBlock();
                block.setCode(readText(buf));
                block.setMessage(readText(buf));
                block.setFileName(readText(buf));
                block.setBlockId(buf.readInt());
                block.setLast(buf.readBoolean());
                byte[] data = new byte[buf.readInt()];
                buf.readBytes(data);
                block.setData(data);
                out.add(block);
            } else {
                throw new IllegalArgumentException("unknown file-transfer message type " + type);
            }
        }

        private static void writeText(ByteBuf buf, String text) {
            byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            buf.writeShort(bytes.length);
            buf.writeBytes(bytes);
        }

        private static String readText(ByteBuf buf) {
            byte[] bytes = new byte[buf.readUnsignedShort()];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
