/*
 * Downloads one file over a Netty TCP connection using the netbank.firm handlers, then returns the
 * path the channel holds under the "recvFile" attribute. downloadFile first calls init to set the
 * address and receive path and to read block size, start block and timeout from SystemProperty. It
 * then connects and adds a request handler and a response handler that share one promise. Once
 * connected it sends a DownloadRequest and waits for the promise and the channel close. The event
 * loop group is shut down whether the download succeeds or fails.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.util;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import netbank.firm.base.SystemProperty;
import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.handler.DcfirmChannelPromise;
import netbank.firm.handler.DefaultFileChannelInitializer;
import netbank.firm.handler.DefaultRequestFileHandler;
import netbank.firm.handler.DefaultResponseFileHandler;
import netbank.firm.model.DownloadRequest;

public class FileUtil {

	EBGLogger LOG = EBGLogger.getInstance().getLogger(FileUtil.class);

	private String proxyHost;

	private int proxyPort;

	/**
	 * Bytes per block, from file.transfer.blockSize with a default of 4096, and checked to lie
	 * within 1024 to 8192.
	 */
	private int blockSize;

	/**
	 * First block number to request, from file.transfer.startBlockId with a default of 1, and
	 * checked to be at least 1.
	 */
	private int startBlockId;

	/**
	 * Seconds, from netty.connection.outtime.seconds with a default of 60; downloadFile multiplies
	 * it by 1000 for the connect timeout.
	 */
	private int connectionTimeOut;

	private String receivePath;

	/**
	 * A property that fails to parse is rethrown as a C004 DcfirmException with the original
	 * message.
	 */
	private void init(String ip, int filePort, String fileReceivePath) throws DcfirmException {
		try {
			this.proxyHost = ip;
			this.proxyPort = filePort;
			this.receivePath = fileReceivePath;
			this.blockSize = Integer.parseInt(SystemProperty.getInstance().getProperty("file.transfer.blockSize", "4096"));
			this.startBlockId = Integer
					.parseInt(SystemProperty.getInstance().getProperty("file.transfer.startBlockId", "1"));

		} catch (Exception e) {
			throw new DcfirmException(ExceptionCode.C004.getCode(), e.getMessage());
		}
		// The range checks sit outside the try, so their own messages reach the caller; a
		// configured 16384 fails here, while 4096 passes.
		if (this.blockSize < 1024 || this.blockSize > 8192) {
			throw new DcfirmException(ExceptionCode.C004.getCode(), "block size between 1024 and 8192");
		}
		if (this.startBlockId < 1) {
			throw new DcfirmException(ExceptionCode.C004.getCode(), "startNum must be lager than 1");
		}
		// This parse is outside the try, so a non-numeric value throws NumberFormatException
		// rather than DcfirmException.
		this.connectionTimeOut =
				Integer.parseInt(SystemProperty.getInstance().getProperty("netty.connection.outtime.seconds", "60"));
	}

	/**
	 * Returns null if no handler set recvFile, because Netty's attribute get gives null for an
	 * unset key; any exception is logged and wrapped as a C002 DcfirmException.
	 */
	public String downloadFile(String fileName, String fileId, String ip, int filePort, String fileReceivePath) throws DcfirmException {
		String filePath = "";
		init(ip, filePort, fileReceivePath);
		LOG.info(String.format(ResManager.loadKDString("连接的地址：%1$s:%2$s", "FileUtil_2", "ebg-receipt-banks-cib-dc", new Object[0]), new Object[] {this.proxyHost, this.proxyPort}));
		NioEventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group).channel(NioSocketChannel.class).handler(new DefaultFileChannelInitializer())
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, Integer.valueOf(this.connectionTimeOut * 1000));

			// sync blocks until the connection is made and throws if it fails or times out.
			ChannelFuture ch = b.connect(this.proxyHost, this.proxyPort).sync();

			final DcfirmChannelPromise promise = new DcfirmChannelPromise(ch.channel());
			promise.addListener((ChannelFutureListener) future -> {
				if (!future.isSuccess())
					throw new DcfirmException(ExceptionCode.B214, future.cause());
			});
			// The request handler goes in first as "re", then the response handler as "sendFile",
			// both completing the same promise.
			appendRequestFileHandler(ch, promise);
			appendResponseFilelHandler(ch, null, promise);

			// once connected, send the download request for the file
			ch.addListener((ChannelFutureListener) future -> {
				// ch is already complete after sync, so Netty runs this listener as soon as it is
				// added.
				if (!future.isSuccess()) {
					FileUtil.this.LOG.error("error: ", future.cause());
					throw new DcfirmException(ExceptionCode.B001.getCode(), future.cause().toString());
				}
				DownloadRequest downLoadRequest = new DownloadRequest();
				downLoadRequest.setFileId(fileId);
				downLoadRequest.setFileName(fileName);
				downLoadRequest.setStartNum(FileUtil.this.startBlockId);
				downLoadRequest.setBlockSize(FileUtil.this.blockSize);
				future.channel().writeAndFlush(downLoadRequest).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
			});
			// The result of await is not checked, so a timeout moves on to waiting for the close,
			// for up to about 20 minutes in all.
			promise.await(600L, TimeUnit.SECONDS);
			ch.channel().closeFuture().await(600L, TimeUnit.SECONDS);
			AttributeKey ak = AttributeKey.valueOf("recvFile");
			filePath = (String) ch.channel().attr(ak).get();
		} catch (Exception e) {
			this.LOG.error(String.format(ResManager.loadKDString("下载文件失败：%s", "FileUtil_3", "ebg-receipt-banks-cib-dc", new Object[0]), new Object[] {e.getMessage()}), e);
			throw new DcfirmException(ExceptionCode.C002.getCode(), e.getMessage());
		} finally {
			group.shutdownGracefully();
		}
		return filePath;
	}

	/**
	 * downloadFile passes a null sendFile, so only the promise is set; a non-null file that does
	 * not exist throws before the handler is added.
	 */
	private void appendResponseFilelHandler(ChannelFuture ch, File sendFile, ChannelPromise promise) throws Exception {
		ChannelPipeline p = ch.channel().pipeline();
		DefaultResponseFileHandler responseFileHandler = new DefaultResponseFileHandler();
		if (sendFile != null) {
			if (!sendFile.exists()) {
				throw new FileNotFoundException();
			}
			responseFileHandler.setSendFile(sendFile);
			responseFileHandler.setBlockSize(this.blockSize);
			responseFileHandler.setStartBlockId(this.startBlockId);
		}
		responseFileHandler.setPromise(promise);
		p.addLast("sendFile", responseFileHandler);
	}

	private void appendRequestFileHandler(ChannelFuture ch, ChannelPromise promise) throws Exception {
		ChannelPipeline p = ch.channel().pipeline();
		DefaultRequestFileHandler requestFileHandler = new DefaultRequestFileHandler();
		requestFileHandler.setPath(this.receivePath);
		requestFileHandler.setPromise(promise);
		p.addLast("re", requestFileHandler);
	}
}
