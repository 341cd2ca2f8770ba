/*
 * Builds and reads the bank's 5006 receipt-download message. pack writes the request XML, recv
 * strips the transport framing from the reply, and parse extracts the receipt file name or raises
 * the bank's error. The bank parameter exchangeProtocol drives the framing in pack, recv and
 * configFactory alike. With "http", bare XML goes to the configured exchangeUri; with any other
 * value, a ten-character length header is added or removed. All three must see the same value, or
 * a framed reply would reach parse with its header still attached.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.receipt.api;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.psbc.srdc.service.util.DomHelper;
import kd.ebg.receipt.banks.psbc.srdc.service.util.Packer;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom.Element;

public class ReceiptInfoRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger log = EBGLogger.getInstance().getLogger(ReceiptInfoRequestImpl.class);

   /**
    * Head comes from Packer with operation name 5006. Param then holds the account, the
    * transaction date as yyyyMMdd, the request string as the unique serial tying the reply to this
    * request, and four reserved fields.
    */
   public String pack(BankReceiptRequest request) {
        Element root = Packer.createReqRootElement("5006");

        // <Param>节点
        Element Param = JDomUtils.addChild(root, "Param");
        JDomUtils.addChild(Param, "Account", request.getAccNo());
        //交易日期
        JDomUtils.addChild(Param,
                "Tx_Date",
                request.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"))//交易日期
        );
        JDomUtils.addChild(Param,
                "Unique_serial",
                request.getRequestStr()//用于关联请求交易的唯一标识
        );

        // The reserved elements are always sent, each empty.
        JDomUtils.addChild(Param, "Reserved1", "");
        JDomUtils.addChild(Param, "Reserved2", "");
        JDomUtils.addChild(Param, "Reserved3", "");
        JDomUtils.addChild(Param, "Reserved4", "");


        // parse reads the reply with this same context charset, and Packer measures the body
        // length with it too.
        String encoding = RequestContextUtils.getCharset();

        String xmlStr = JDomUtils.root2String(root, encoding);

        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        if ("http".equals(protocol)) {
            log.info("邮储银行新版本-5006接口请求报文-{}-{}：{}", request.getAccNo(), request.getTransDate(),xmlStr);
            return xmlStr;
        } else {
            // Outside HTTP, the XML is prefixed by Packer's header carrying its byte length, a
            // no-more-messages flag and 0000.
            String requestStr = Packer.createCommonMsg(xmlStr);

            log.info("邮储银行新版本-5006接口请求报文-{}-{}：{}", request.getAccNo(), request.getTransDate(),requestStr);
            return requestStr;
        }
   }

    /**
     * Expects recv to have already removed the header; a missing Head throws from DomHelper before
     * the code is read. Only 000000 counts as success; any other code, or a missing one, goes to
     * the error path.
     */
    public BankReceiptResponseEB parse(BankReceiptRequest request,String responseStr) {
        log.info("邮储银行新版本-5006接口响应报文-{}-{}：{}", request.getAccNo(), request.getTransDate(), responseStr);
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        Element Head = DomHelper.getChildElementNotNull(root, "Head");
        String OpRetCode = Head.getChildText("OpRetCode");

        if (Objects.equals("000000", OpRetCode)) {
            //成功
            Element Param = DomHelper.getChildElementNotNull(root, "Param");
            // The file name is read first directly under Param (zip mode), then under
            // Param/RecordSet (loop mode). getChildText returns null rather than throwing when the
            // element is absent, so a missing File_name in zip mode is turned into an exception
            // and the RecordSet branch is reached.
            try {
                // 压缩包模式
                String fileName = Objects.requireNonNull(Param.getChildText("File_name"));
                return BankReceiptResponseEB.success(fileName);
            } catch (Exception e) {
                // Reaching here means File_name was not a direct child of Param, so the RecordSet
                // layout is tried next.
                log.error("压缩包模式解析报文失败：{}"+e.getMessage(), e);
                try {
                    // 循环域模式
                    Element RecordSet = Param.getChild("RecordSet");
                    String fileName = RecordSet.getChildText("File_name");
                    return BankReceiptResponseEB.success(fileName);
                } catch (Exception e1) {
                    log.error("循环域模式解析报文失败：{}"+e1.getMessage(), e1);
                    // If the RecordSet layout also fails, for example because Param has no
                    // RecordSet and getChild returns null, the method returns null instead of a
                    // response.
                    return null;
                }
            }
        }
        // The error text joins localized prefixes with the bank's code and description, each
        // wrapped in brackets.
        String OpRetMsg = Head.getChildText("OpRetMsg");
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(ResManager.loadKDString("5006接口返回错误：错误码：[", "ReceiptInfoRequestImpl_0",
                                                "ebg-receipt-banks-psbc-srdc", new Object[0]))
                .append(OpRetCode).append("]");
        errorMsg.append(ResManager.loadKDString("错误描述[", "ReceiptInfoRequestImpl_1",
                                                "ebg-receipt-banks-psbc-srdc", new Object[0]))
                .append(OpRetMsg).append("]");

        throw new ReceiptException(errorMsg.toString());
    }

    @Override
    public String recv(final InputStream inputStream) {
        // The base recv reads the raw reply, and the result is then unframed before parse sees it.
        return parseRecvMsg(super.recv(inputStream));
    }

    /**
     * 解析收到的银行报文
     */
    public static String parseRecvMsg(final String realMsg) {

        // Empty input yields an empty string.
        if (!StringUtils.isEmpty(realMsg)) {
            String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
            // With HTTP the body is bare XML. Otherwise the first ten characters are the header
            // from Packer.createCommonMsg (five for length, one flag, four zeros) and are dropped.
            if ("http".equals(protocol)) {
                return realMsg;
            } else {
                // 去掉10位报文头
                return realMsg.substring(10);
            }
        }

        return "";
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return ResManager.loadKDString("凭证下载（5006）", "ReceiptInfoRequestImpl_2",
                                       "ebg-receipt-banks-psbc-srdc", new Object[0]);
    }

    public String getBizDesc() {
        return ResManager.loadKDString("凭证下载", "ReceiptInfoRequestImpl_3",
                                       "ebg-receipt-banks-psbc-srdc", new Object[0]);
    }

    /**
     * 配置httpfactory
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base configuration runs first, and the protocol-specific settings are then applied on
        // top.
        super.configFactory(factory);
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // HTTP targets the configured exchangeUri and declares an XML body in GBK; other protocols
        // only set a text/xml content type.
        if ("http".equals(protocol)) {
            String requesturl = RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            log.info("邮储银行新版本-5006接口-URI:{}", requesturl);

            factory.setHttpHeader("content-type", "application/xml;charset=GBK");
        } else {
            factory.setHttpHeader("Content-Type", "text/xml");
        }
    }
}
