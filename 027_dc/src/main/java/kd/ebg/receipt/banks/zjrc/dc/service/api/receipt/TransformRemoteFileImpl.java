/*
 * Builds the XML request that asks the bank's front proxy to convert supplied file content to PDF,
 * and reads the PDF content back from the reply. pack nests a head from createHead and a
 * body/reqPara block under a "simulator" root. parse checks the head via parseHeader, then returns
 * the body's fileContent. pack switches response logging off on the shared EBContext and parse
 * switches it back on, so the two are meant to run in that order on the same context.
 * configFactory points the connection at the front port configured for the current bank login.
 */
package kd.ebg.receipt.banks.zjrc.dc.service.api.receipt;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zjrc.dc.service.api.ZJRCDCCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

/**
 * 接口 html转pdf
 */
public class TransformRemoteFileImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    /**
     * Written as the bizType element of every request head built by pack.
     */
    private static final String BIZ_TYPE = "H2P";
    // 日志
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TransformRemoteFileImpl.class);

    /**
     * 组报文
     */
    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // fileName and fileContent are read from the params map and cast to String, so a missing
        // fileName fails with a NullPointerException at the substring below.
        Map<String, Object> paramsMap = bankReceiptRequest.getParamsMap();
        String fileName = (String)paramsMap.get("fileName");
        String fileContent = (String)paramsMap.get("fileContent");
        Element simulator = JDomUtils.createRoot("simulator");
        Element root = createHead(BIZ_TYPE);
        JDomUtils.addChild(simulator, root);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        // Keeps the text before the first ".pdf", so "r1.pdf" is sent as "r1"; a name without
        // ".pdf" gives indexOf -1 and substring throws StringIndexOutOfBoundsException.
        JDomUtils.addChild(reqPara, "fileName", fileName.substring(0, fileName.indexOf(".pdf")));
        JDomUtils.addChild(reqPara, "fileContent", fileContent);
        // Suppresses writing the response to the log for this exchange; parse restores it before
        // reading the reply.
        EBContext.getContext().setRemoveWriteResponseLog(true);
        return JDomUtils.root2String(simulator, "UTF-8");
    }


    /**
     * 解析响应报文
     */
    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        // Restored first, before any parsing step that could throw.
        EBContext.getContext().setRemoveWriteResponseLog(false);
        Element root = JDomUtils.string2Root(responseStr, "UTF-8");
        BankResponse bankResponse = parseHeader(root);
        // Only the exact code BIZ_SUCCESS counts as success; otherwise the raw response is logged
        // and the code and message are joined into the exception text.
        if (!"BIZ_SUCCESS".equals(bankResponse.getResponseCode())) {
            logger.error("响应参数：{}", responseStr);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 %s,", "TransformRemoteFileImpl_2", "ebg-receipt-banks-zjrc-dc", new Object[0]), bankResponse.getResponseCode() + bankResponse.getResponseMessage()));
        }
        Element body = JDomUtils.getUnNullChildElement(root, "body");
        Element rspPara = JDomUtils.getUnNullChildElement(body, "rspPara");
        // The fileContent text is passed to success unchanged, without trimming.
        String base64Content = JDomUtils.getUnNullChildText(rspPara, "fileContent");
        return BankReceiptResponseEB.success(base64Content);
    }

    @Override
    public String getDeveloper() {
        return "ebgdev";
    }

    @Override
    public String getBizCode() {
        return "proxy_req";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("通过代理程序获取转换html文件为pdf", "TransformRemoteFileImpl_1", "ebg-receipt-banks-zjrc-dc", new Object[0]);
    }

    /**
     * 链接工厂,设置端口
     */
    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // The config is built per bank login ID, so each login can use its own front port.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        ZJRCDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(ZJRCDCCommConfig.class, bankLoginId);
        String frontPort = config.getFrontPort();
        connectionFactory.setPort(frontPort);
    }

    public static Element createHead(String bizType) {
        Element head = new Element("head");
        // BASIC_ISO_DATE gives eight digits (yyyyMMdd); the time uses hyphens, e.g. 09-05-30.
        JDomUtils.addChild(head, "reqDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(head, "reqTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
        JDomUtils.addChild(head, "bizType", bizType);
        JDomUtils.addChild(head, "sequence", Sequence.genSequence());
        return head;
    }

    public static BankResponse parseHeader(Element root) {
        Element head = JDomUtils.getUnNullChildElement(root, "head");
        // The reply's code and message come from head elements named "rspcode" and "rspMsg",
        // trimmed before being stored.
        String returnCode = JDomUtils.getUnNullChildTextTrim(head, "rspcode");
        String returnMessage = JDomUtils.getUnNullChildTextTrim(head, "rspMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(returnCode);
        response.setResponseMessage(returnMessage);
        return response;
    }

}
