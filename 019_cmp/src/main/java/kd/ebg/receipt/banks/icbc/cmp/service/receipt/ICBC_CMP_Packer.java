/*
 * Builds outgoing requests for the bank's CMP interface and moves them over connections.
 * createICBCCMPRoot builds the XML header tree. createMessageWithHead wraps XML content into a
 * key=value form string. sign posts a message to a signing connection and pulls the signature out
 * of the XML reply. Both header builders read the business sequence id from the EBContext; when it
 * is empty they generate an 18-character sequence and store it back, so fSeqno and PackageID built
 * in one context share a value. openConnection records the connection in the context, and send and
 * recv later read it back to choose between SSL proxy handling and plain stream IO.
 */
package kd.ebg.receipt.banks.icbc.cmp.service.receipt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.communication.SSLConnection;
import kd.ebg.receipt.common.framework.conf.IParameter;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.utils.StrUtil;

import org.jdom.Element;

/**
 * 工行CMP报文请求打包类，根据报文内容、交易码、版本号、压缩标识等，将其转换为满足工行要求的报文格式，
 * 并负责报文签名及连接上的收发
 */
public class ICBC_CMP_Packer {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ICBC_CMP_Packer.class);

    /**
     * 根据CMP报文格式约定，创建CMP报文的根节点CMS并定义形如<CMS><eb><pub></pub></eb></CMS>的必传报文头
     *
     * @return 返回报文的根节点
     */
    public static Element createICBCCMPRoot(String transCode) {
        // The generated id is written back into the context so that later calls in the same
        // context reuse it instead of generating a new one.
        EBContext context = EBContext.getContext();
        String fSeqno = context.getBizSeqID();
        if(StringUtils.isEmpty(fSeqno)){
            fSeqno = Sequence.gen18Sequence();
            context.setBizSeqID(fSeqno);
        }

        Element root = JDomUtils.createRoot("CMS");
        Element eb = JDomUtils.addChild(root, "eb");
        Element pub = JDomUtils.addChild(eb, "pub");
        JDomUtils.addChild(pub,"TransCode", transCode);

        IParameter parameter=context.getParameter();
        JDomUtils.addChild(pub,"CIS", parameter.getBankParameter("userID"));

        //BankCode:银行代码 取值为102
        JDomUtils.addChild(pub,"BankCode", "102");

        //对公用户的授权号
        JDomUtils.addChild(pub,"ID", parameter.getBankParameter("authNo"));

        // A configured signDate4Test value is used as TranDate verbatim; when it is empty,
        // BASIC_ISO_DATE on a LocalDate gives eight digits in yyyyMMdd form with no offset.
        String signDate4Test = parameter.getBankParameter("signDate4Test");
        if (StrUtil.isEmpty(signDate4Test)) {
            String reqDate = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
            JDomUtils.addChild(pub, "TranDate", reqDate);
        } else {
            JDomUtils.addChild(pub, "TranDate", signDate4Test);
        }
        // The HHmmssSSS pattern gives nine digits with no separators: hours, minutes, seconds and
        // milliseconds.
        JDomUtils.addChild(pub,"TranTime", LocalDateUtil.formatDate(LocalDateTime.now(), "HHmmssSSS"));
        JDomUtils.addChild(pub,"fSeqno", fSeqno);
        return root;
    }

    /**
     * 创建工行报文头 ：Version、TransCode、BankCode、GroupCIS、zipFlag、ID、PackageID、Cert、reqData
     *
     * PackageID取业务流水号，为空时生成18位流水号
     *
     * @param xmlcontent
     * @return
     */
    public static String createMessageWithHead(String xmlcontent, String transCode) {
        return createMessageWithHead(xmlcontent, transCode, "0.0.0.1");
    }

    public static String createMessageWithHead(String xmlcontent, String transCode, String version) {
        return createMessageWithHead(xmlcontent, transCode, version, 0);
    }

    public static String createMessageWithHead(String xmlcontent, String transCode, String version, int zipFlag) {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();

        String user_id = parameter.getBankParameter("userID");
        String auth_no = parameter.getBankParameter("authNo");
        // The same sequence rule as createICBCCMPRoot applies, so PackageID matches fSeqno when
        // the XML root was built earlier in this context.
        String packageID = context.getBizSeqID();
        if (StringUtils.isEmpty(packageID)) {
            packageID = Sequence.gen18Sequence();
            context.setBizSeqID(packageID);
        }

        // The result has the shape
        // Version=v&TransCode=t&BankCode=102&GroupCIS=u&zipFlag=0&ID=a&PackageID=p&Cert=&reqData=xml.
        // Values are appended as given, and reqData comes last, so the XML runs to the end of the
        // string.
        StringBuilder sb = new StringBuilder();
        //Version 版本号
        sb.append("Version=").append(version).append("&");
        //TransCode 交易码 :
        sb.append("TransCode=").append(transCode).append("&");
        //BankCode 银行代码 ： 取值102
        sb.append("BankCode=").append("102").append("&");
        //GroupCIS 集团统一客户编号（用户的CIS号)
        sb.append("GroupCIS=").append(user_id).append("&");
        //压缩标识
        sb.append("zipFlag=").append(zipFlag).append("&");
        //授权号
        sb.append("ID=").append(auth_no).append("&");
        //PackageID
        sb.append("PackageID=").append(packageID).append("&");
        //Cert
        sb.append("Cert=").append( "").append("&");
        //xml内容
        sb.append("reqData=").append(xmlcontent);

        return sb.toString();
    }

    /**
     * 利用工行提供的签名程序对报文进行签名，
     * @param reqstMsg 需要签名的报文内容
     * @return 返回签名结果
     */
    public static String sign(String reqstMsg){
        // Sets the headers, opens the sign connection through openConnection so that send and recv
        // see it in the context, writes the message, then reads and parses the reply.
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();

            EBContext context=EBContext.getContext();
            String charsetName=context.getCharsetName();
            // Content-Length counts encoded bytes in the context charset, not characters, so
            // multi-byte characters raise it above reqstMsg.length().
            byte[] bytes=reqstMsg.getBytes(charsetName);

            // These headers are set on the factory before the sign connection is created from it.
            factory.setHttpHeader("Content-Length", bytes.length+"");
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
            factory.setHttpHeader("Connection", "close");
            IConnection signConn = factory.createSignConnection();
            openConnection(signConn);
            try(OutputStream os = signConn.getOutputStream()){
                // The output stream is closed before the input stream is read, so the request is
                // fully sent before the reply is awaited.
                send(os, reqstMsg, "1");
                IOUtils.closeOutputStreamQuietly(os);
                try (InputStream is = signConn.getInputStream()){
                    // Double quotes are stripped from the raw reply before it is parsed as XML.
                    String signResult = recv(is, "1").replaceAll("\"", "");
                    return parseSignRspMsg(signResult);
                }
            }
        } catch (Throwable t) {
            // Every failure, including the service exceptions thrown by parseSignRspMsg, is passed
            // through serviceException.
            throw EBExceiptionUtil.serviceException(t);
        }
    }


    /**
     * 解析签名响应内容
     * @param signRspMsg
     * @return
     */
    private static String parseSignRspMsg(String signRspMsg) {
        if (StrUtil.isEmpty(signRspMsg)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容为空", "ICBC_CMP_Packer_0", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        }

        // An "errorCode=" anywhere in the reply counts as a failed signature, and the whole reply
        // goes into the error message.
        int index=signRspMsg.indexOf("errorCode=");
        if(-1!=index){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败,%s", "ICBC_CMP_Packer_7", "ebg-receipt-banks-icbc-cmp", new Object[0]),signRspMsg));
        }

        // The reply carries no XML declaration, so a UTF-8 declaration is prepended. The expected
        // shape is a root element holding body, which holds sign.
        Element root = JDomUtils.string2Root( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+signRspMsg, "UTF-8");

        Element body = root.getChild("body");
        if (null == body) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有body节点","ICBC_CMP_Packer_2", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        }

        Element sign = body.getChild("sign");
        if (null == sign) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有sign节点","ICBC_CMP_Packer_3", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        }

        // The signature is the trimmed text of sign; blank text is rejected like a missing node.
        String signed = sign.getTextTrim();
        if (StrUtil.isEmpty(signed)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中sign节点内容为空","ICBC_CMP_Packer_4", "ebg-receipt-banks-icbc-cmp", new Object[0]));
        }
        logger.info("签名成功");
        return signed;
    }

    public static void openConnection(IConnection conn) {
        try {
            // The connection is stored in the context before it is opened, so send and recv can
            // find it, and it stays stored even if opening throws.
            EBContext.getContext().setConnection(conn);
            conn.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("打开连接异常：%s", "ICBC_CMP_Packer_8", "ebg-receipt-banks-icbc-cmp", new Object[0]),e.getMessage()),e);
        }
    }

    public static boolean isSSLProxyConnection() {
        // Any non-null proxy type counts as an SSL proxy connection.
        return EBContext.getContext().getProxyType() != null;
    }

    public static void send(OutputStream os, String content, String other) {
        if (isSSLProxyConnection()) {
            // The cast relies on the connection stored by openConnection being an SSLConnection
            // whenever a proxy type is set.
            SSLConnection sslConn = (SSLConnection)EBContext.getContext().getConnection();
            sslConn.sendMsg(os, content);
        } else {
            IOUtils.sendFully(os, content);
        }
    }


    /**
     * 读取响应内容，使用SSL代理连接时由连接自身处理返回的数据流
     * @param is 返回输入流
     * @param other
     * @return
     */
    public static String recv(InputStream is, String other) {
        // Proxy replies are read by the SSLConnection itself; other replies are read to the end of
        // the stream.
        if (isSSLProxyConnection()) {
            try {
                SSLConnection sslConn = (SSLConnection)EBContext.getContext().getConnection();
                return sslConn.getResponse(is);
            } catch (Exception e) {
                if (EBGStringUtils.isEmpty(e.getMessage())) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("获取输入流异常%s", "ICBC_CMP_Packer_9", "ebg-receipt-banks-icbc-cmp", new Object[0]), e.getMessage()), e);
                } else if (e instanceof EBServiceException) {
                    throw EBExceiptionUtil.serviceException(e.getMessage(), ((EBServiceException)e).getErrorCode(), e);
                } else {
                    throw EBExceiptionUtil.serviceException(e.getMessage(), e);
                }
            }
        } else {
            return IOUtils.readFully(is);
        }
    }

}
