/*
 * Requests one receipt file by record number through the WJ12 transaction and saves it under a
 * file name given by the caller. postRequest signs the serialized body and wraps the signature in
 * a packet with a WJ12 head and a six-byte length prefix. sendFileByDownload configures the
 * factory from the bank login's settings, and commumication opens the connection, sends the
 * request and hands the input stream to recv. All request encoding here is fixed to GBK. In a test
 * environment the signature is replaced by the plain body text and nothing is sent, so no file is
 * written.
 */
package kd.ebg.receipt.banks.spdb.dc.service.receipt.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.Packer;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.SPDBDCCommConfig;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.communication.SSLConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.framework.utils.StringLength;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom.Element;

/**
 * @description 下载回单文件
 */
public class WJ12Impl {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(WJ12Impl.class);

    private static WJ12Impl instance;

    /**
     * This constructor is package-private rather than private, so classes in the same package can
     * create instances besides the shared one.
     */
    WJ12Impl() {
    }

    /**
     * Lazily creates the shared instance under the class lock. The class holds no request state.
     */
    public static synchronized WJ12Impl getInstance() {

        if (instance == null) {
            instance = new WJ12Impl();
        }

        return instance;
    }


    public void postRequest(String accNo, String transDateStr, String bakFilePath, String recNo, String fileName)
            throws Exception {
        logger.info("WJ12Impl-postRequest-begin:{} {}", accNo, transDateStr);
        Element packet = new Element("packet");
        // recNo selects the receipt. The body is used only as the text to sign and is not added to
        // the packet.
        Element body = Packer.buildWJ12Body(accNo, transDateStr,recNo);
        Element head = Packer.buildHeadMessage("WJ12");
        JDomUtils.addChild(packet, head);
        logger.info("WJ12Impl-buildSign:");

        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body,"GBK");
        logger.info("WJ12Impl-buildSign:{}", srcSign);
        Signature sign = Signature.getInstance();
        String signMsg;
        // 测试环境不签名
        if (FileCommonUtils.isTestEnv()) {
             signMsg = srcSign;
        } else {
             signMsg = sign.sign(srcSign);
        }
        Element bodySign = new Element("body");
        JDomUtils.addChild(bodySign, "signature", signMsg);
        JDomUtils.addChild(packet, bodySign);

        String msg = JDomUtils.root2StringNoIndentLineNoSeparator(packet, "GBK");
        String encoding = "GBK";
        // The header value includes its own six bytes: a 94-byte GBK message gives "100",
        // space-padded to six characters.
        String length = "" + (StringLength.getLength4DataWithEncoding(msg, encoding) + 6);
        StringBuilder buffer = new StringBuilder();
        buffer.append(StringLength.fixedLength(length, " ", 6));
        buffer.append(msg);
        // The frame is built even in a test environment, but the method returns before any
        // connection is made.
        if (FileCommonUtils.isTestEnv()) {
            return;
        }
        sendFileByDownload(buffer.toString(), bakFilePath,fileName);
    }

    private void sendFileByDownload(String rqstStr, String bakFilePath,String fileName) {

        try {
            // The flag stays set for the exchange and is reset only when commumication completes
            // without an exception.
            EBContext.getContext().setRemoveWriteResponseLog(true);

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            String bankLogin = EBContext.getContext().getBankLoginID();
            SPDBDCCommConfig config = EBConfigBuilder.getInstance()
                    .buildConfig(SPDBDCCommConfig.class, bankLogin);
            // The address comes from the configuration of the current bank login; the path is
            // always "/fileTransfer/".
            factory.setIp(config.getBiSafeIP());
            factory.setPort(config.getBiSafeFilePort().toString());
            factory.setUri("/fileTransfer/");
            commumication(factory, rqstStr, bakFilePath,fileName);
            EBContext.getContext().setRemoveWriteResponseLog(false);
        } catch (Exception e) {
            logger.error("请求WJ12接口发生异常", e.getMessage());
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Opens the connection, writes the request, then reads the reply. Every exception is logged
     * and rethrown as a service exception.
     */
    private void commumication(ConnectionFactory factory, String requestStr, String bakFilePath,String fileName) {
        try {
            IConnection conn = factory.createExchangeConnection();
            // The connection is registered in EBContext here, which send relies on for proxied
            // connections.
            openConnection(conn);

            try (OutputStream os = conn.getOutputStream()) {
                // 向银行发送请求报文
                logger.info("请求WJ12接口-send-begin-请求参数：{}", requestStr);
                send(os, requestStr);
                try (InputStream is = conn.getInputStream()) {
                    // 接收银行返回的信息
                    recv(is, bakFilePath,fileName);
                }
            }
        } catch (Exception e) {
            logger.error("请求WJ12接口-异常:{}", e.getMessage());
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Unlike the WJ01 reader, this one trusts the reply without checking a status or file name.
     * The target name comes from the caller, and a missing fileLength makes Integer.parseInt
     * throw.
     */
    public void recv(InputStream in, String bakFilePath, String fileName) throws IOException {
        byte[] lengthdata = new byte[6];
        in.read(lengthdata);
        String lengthstr = new String(lengthdata).trim();
        // A header of "   100" yields 100, so 94 bytes of signed XML follow.
        int length = Integer.parseInt(lengthstr);
        byte[] rcv = new byte[length];
        int j = 0;
        int srcindex = 0;
        while (j >= 0) {
            // 只读取报文剩余部分
            byte[] rcvtmp = new byte[length - 6 - srcindex];
            j = in.read(rcvtmp);
            if (j < 0) {
                break;
            }
            System.arraycopy(rcvtmp, 0, rcv, srcindex, j);
            srcindex = srcindex + j;
            if (srcindex == length - 6) {
                break;
            }
        }
        String contentstr = new String(rcv, "GBK");
        logger.info("SPDC-DC-WJ12Impl returnMsg{} ", contentstr);
        // The signed reply text is checked by Signature and then parsed as GBK XML.
        String rspData = Signature.getInstance().validateSignedData(contentstr);
        Element body = JDomUtils.string2Root(rspData, "GBK");
        logger.info("SPDC-DC-WJ12Impl{} ", rspData);
        // 创建对应的文件
        String retfileLengthStr = body.getChildText("fileLength");
        int fileLength = Integer.parseInt(retfileLengthStr);
        File tempFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
        logger.info("SPDC-DC-WJ12Impl 文件名 :{} ", fileName);
        // An existing file with that name is removed so the new download replaces it.
        if (tempFile.exists()) {
            boolean isDelete = tempFile.delete();
            logger.info("文件名:{}-是否删除：{} ", tempFile.getName(), isDelete);
        }
        File bakFile = FileCommonUtils.getFileByPath(bakFilePath);
        // The directory is created if needed, so that createNewFile does not fail for a missing
        // parent.
        if (!bakFile.exists()) {
            logger.info("SPDC-DC-WJ12Impl 目录不存在 :{} ", bakFilePath);
            boolean flag = bakFile.mkdirs();
            logger.info("SPDC-DC-WJ12Impl 目录不存在 :{} 创建结果{} ", bakFilePath,flag);
        }
        boolean flag = tempFile.createNewFile();
        logger.info("SPDC-DC-WJ12Impl 创建文件 :{} 创建结果{} ", fileName,flag);
        try (OutputStream outputStream = Files.newOutputStream(Paths.get(tempFile.toURI()))) {
            byte[] readTemp = new byte[8096];
            int k = 0;
            int byteCounts = 0;
            // Bytes are copied in 8096-byte chunks until read returns -1; byteCounts is used only
            // for the log line.
            while (k >= 0 || byteCounts < fileLength) {
                k = in.read(readTemp);
                if (k < 0) {
                    break;
                }
                outputStream.write(readTemp, 0, k);
                byteCounts = byteCounts + k;
            }
            logger.info("WJ12Impl-共计接收文件字节数为：{}",byteCounts);
        }
    }

    /**
     * Stores the connection in the context before opening it and turns an IOException into a
     * service exception with a localized message.
     */
    public void openConnection(IConnection connection) {
        try {
            EBContext.getContext().setConnection(connection);
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("打开连接异常：%s", "WJ12Impl_1", "ebg-receipt-banks-spdb-dc", new Object[0]), e.getMessage()), e);
        }
    }

    public boolean isSSLProxyConnection() {
        return EBContext.getContext().getProxyType() != null;
    }

    /**
     * When a proxy type is present, the context's connection is treated as an SSLConnection and
     * sends the request; otherwise IOUtils.sendFully writes it directly.
     */
    public void send(OutputStream outputStream, String requestStr) {
        if (isSSLProxyConnection()) {
            SSLConnection connection = (SSLConnection)EBContext.getContext().getConnection();
            connection.sendMsg(outputStream, requestStr);
        } else {
            IOUtils.sendFully(outputStream, requestStr);
        }

    }
}
