/*
 * Downloads one receipt file for an account and date from the bank. postRequest builds a WJ01
 * packet from a head and a body that carries only the signature of the serialized request body,
 * then prefixes a six-byte length header. sendFileByDownload points the connection factory at the
 * configured file-transfer address. commumication opens the connection, registering it in
 * EBContext so send can reuse it for SSL proxies, writes the request and passes the input stream
 * to recv. recv reads the length-framed signed XML reply, checks it, streams the rest of the input
 * into a file under bakFilePath and returns that file's name.
 */
package kd.ebg.receipt.banks.spdb.dc.service.receipt.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.Packer;
import kd.ebg.receipt.banks.spdb.dc.service.receipt.SPDBDCCommConfig;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.communication.SSLConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.framework.utils.StringLength;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom.Element;

/**
 * @description 下载回单文件
 */
public class WJ01Impl {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(WJ01Impl.class);

    private static WJ01Impl wj01 = null;

    private WJ01Impl() {
    }

    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls
     * cannot create two instances. The class keeps no per-request state, so one instance serves
     * every caller.
     */
    public static synchronized WJ01Impl getInstance() {

        if (wj01 == null) {

            wj01 = new WJ01Impl();
        }

        return wj01;
    }

    public String postRequest(String accNo, String transDateStr, String bakFilePath)
            throws Exception {
        logger.info("WJ01Impl-postRequest-begin:{} {}", accNo, transDateStr);
        Element packet = new Element("packet");
        // The WJ01 body element is never attached to the packet itself; its serialized text is
        // used only as the input to the signature.
        Element buildWJ01Body = Packer.buildWJ01Body(accNo, transDateStr);
        Element buildHeadMessage = Packer.buildHeadMessage("WJ01");
        JDomUtils.addChild(packet, buildHeadMessage);
        logger.info("WJ01Impl-buildSign:");
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(buildWJ01Body,
                RequestContextUtils.getCharset());
        logger.info("WJ01Impl-buildSign:{}",srcSign);
        Signature sign = Signature.getInstance();
        // The signature is taken over the body without an XML declaration, in the request charset.
        // The packet must serialize that same text for the bank to verify it.
        String signMsg = sign.sign(srcSign);

        Element bodySign = new Element("body");
        JDomUtils.addChild(bodySign, "signature", signMsg);
        JDomUtils.addChild(packet, bodySign);

        String msg = JDomUtils.root2StringNoIndentLineNoSeparator(packet, RequestContextUtils.getCharset());
        String encoding = RequestContextUtils.getCharset();
        // The header counts itself: a 194-byte encoded message gives "200", which is padded with
        // spaces to exactly six characters, so the whole frame is 200 bytes.
        String length = "" + (StringLength.getLength4DataWithEncoding(msg, encoding) + 6);
        StringBuilder buffer = new StringBuilder();
        buffer.append(StringLength.fixedLength(length, " ", 6));
        buffer.append(msg);
        String result = sendFileByDownload(buffer.toString(), bakFilePath);
        return result;
    }

    private String sendFileByDownload(String rqstStr, String bakFilePath) {

        try {
            // The flag is set for the whole exchange and cleared only after commumication returns
            // normally.
            EBContext.getContext().setRemoveWriteResponseLog(true);

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            String bankLogin = EBContext.getContext().getBankLoginID();
            // The host and file port come from the SPDB DC settings bound to the current bank
            // login; the URI is always "/fileTransfer/".
            SPDBDCCommConfig config = EBConfigBuilder.getInstance()
                    .buildConfig(SPDBDCCommConfig.class, bankLogin);
            factory.setIp(config.getBiSafeIP());
            factory.setPort(config.getBiSafeFilePort().toString());
            factory.setUri("/fileTransfer/");

            // Returns whatever recv returned, which is the saved file's name.
            String rspStr = commumication(factory, rqstStr, bakFilePath);
            EBContext.getContext().setRemoveWriteResponseLog(false);
            return rspStr;
        } catch (Exception e) {
            logger.error("请求JW01接口发生异常", e.getMessage());
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Any failure while opening, sending or receiving, including the download-not-generated case,
     * is rethrown as a service exception. The input stream is opened only after the whole request
     * has been written.
     */
    private String commumication(ConnectionFactory factory, String requestStr, String bakFilePath) {
        try {
            IConnection conn = factory.createExchangeConnection();
            // Must run before send, because send reads the connection back from EBContext when a
            // proxy type is set.
            openConnection(conn);

            try (OutputStream os = conn.getOutputStream()) {
                // 向银行发送请求报文
                logger.info("请求WJ01接口-send-begin-请求参数：{}", requestStr);
                send(os, requestStr);
                try (InputStream is = conn.getInputStream()) {
                    // 接收银行返回的信息
                    String responseStr = recv(is, bakFilePath);
                    logger.info("请求WJ01接口-send-end:{}", responseStr);

                    return responseStr;
                }
            }
        } catch (Exception e) {
            logger.error("请求WJ01接口-异常:{}", e.getMessage());
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Reads a reply framed like the request: a six-byte ASCII length that includes the header,
     * then signed XML, then the raw file bytes up to the end of the stream. It does not close the
     * stream.
     */
    public String recv(final InputStream in, String bakFilePath) throws IOException {

        byte[] lengthdata = new byte[6];
        in.read(lengthdata);
        String lengthstr = new String(lengthdata).trim();
        // A header of "   200" trims to 200, leaving 194 bytes of XML to read.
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
        logger.info("SPDC-DC-WJ01Impl returnMsg  rcv from host is validateSignedData-before :{} ", contentstr);
        // validateSignedData yields the XML that is parsed for fileLength, fileName and
        // fileStatus.
        String rspData = Signature.getInstance().validateSignedData(contentstr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        logger.info("SPDC-DC-WJ01Impl returnMsg  rcv from host is validateSignedData-after :{} ", rspData);
        String retfileLengthStr = body.getChildText("fileLength");
        String retfileName = body.getChildText("fileName");
        String fileStatus = body.getChildText("fileStatus");
        // 文件状态如果为0代表下载的文件有值
        if (Objects.equals(fileStatus,"0") && StringUtils.isNotEmpty(retfileLengthStr)
                && StringUtils.isNotEmpty(retfileName)) {
            // Rejects a bank-supplied name that would place the file outside bakFilePath.
            if (!isPlainFileName(retfileName)) {
                logger.error("SPDC-DC-WJ01Impl 文件名不合法 :{} ", retfileName);
                throw new IOException("Invalid file name: " + retfileName);
            }
            File tempFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + retfileName );
            logger.info("SPDC-DC-WJ01Impl 文件名 :{} ", retfileName);
            // 创建对应的文件
            if (tempFile.exists()) {
                boolean isDelete = tempFile.delete();
                logger.info("文件名:{}-是否删除：{} ", tempFile.getName(), isDelete);
            }
            // Missing directories are created before createNewFile, which would otherwise fail on
            // a missing parent.
            File bakFile = FileCommonUtils.getFileByPath(bakFilePath);
            if (!bakFile.exists()) {
                logger.info("SPDC-DC-WJ01Impl 目录不存在 :{} ", bakFilePath);
                boolean flag = bakFile.mkdirs();
                logger.info("SPDC-DC-WJ01Impl 目录不存在 :{} 创建结果{} ", bakFilePath,flag);
            }
            boolean flag = tempFile.createNewFile();
            logger.info("SPDC-DC-WJ01Impl 创建文件 :{} 创建结果{} ", retfileName,flag);
            int fileLength = Integer.parseInt(retfileLengthStr);
            try (OutputStream outputStream = new FileOutputStream (tempFile)) {
                byte[] readTemp = new byte[8096];
                int k = 0;
                int byteCounts = 0;
                // Copies from the stream in 8096-byte chunks until read returns -1, counting the
                // bytes only for the log.
                while (k >= 0 || byteCounts < fileLength) {
                    k = in.read(readTemp);
                    if (k < 0) {
                        break;
                    }
                    outputStream.write(readTemp, 0, k);
                    byteCounts = byteCounts + k;
                }
                logger.info("WJ01Impl-共计接收文件字节数为：{}",byteCounts);
                return retfileName;
            }
        } else {
            logger.error("回单文件未生成，银行响应报文：{}", rspData);
            throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("回单文件未生成，银行响应报文：%s", "WJ01Impl_2", "ebg-receipt-banks-spdb-dc", new Object[0]), rspData));
        }
    }

    /**
     * Accepts only a single path component: "r.pdf" passes, but ".", "..", and "a/r.pdf" (whose
     * getName is "r.pdf") fail.
     */
    private static boolean isPlainFileName(String name) {
        return !".".equals(name) && !"..".equals(name) && new File(name).getName().equals(name);
    }

    /**
     * The connection is stored in the context before it is opened. An open failure becomes a
     * service exception with a localized message.
     */
    public void openConnection(IConnection connection) {
        try {
            EBContext.getContext().setConnection(connection);
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("打开连接异常：%s", "WJ01Impl_3", "ebg-receipt-banks-spdb-dc", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Any proxy type set in the context counts as an SSL proxy connection.
     */
    public boolean isSSLProxyConnection() {
        return EBContext.getContext().getProxyType() != null;
    }

    /**
     * With a proxy, the context's connection is cast to SSLConnection and sends the message
     * itself; otherwise the request is written to the stream with IOUtils.sendFully.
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
