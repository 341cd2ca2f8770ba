/*
 * Calls the bank's electronic receipt print interface for one transaction. pack builds a GBK XML
 * Message with a header for the print trade code and a body naming the account, the day and one
 * sequence number taken from requestStr. parse checks the Sys_Head return code and, on 000000,
 * returns the file name and Base64 content in a map. configFactory points the connection at the
 * print URI with the password and PDF options in the query string.
 */
package kd.ebg.receipt.banks.zyb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zyb.dc.utils.GLBPacker;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

import org.jdom.Element;

public class ReceiptPrintImpl extends AbstractBankReceiptImpl implements IBankReceipt
{
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPrintImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // The caller puts the sequence number to print in requestStr before each call.
        String Reference = bankReceiptRequest.getRequestStr();

        String requestStr = receiptRequest(accNo, transDateStr, Reference);
        logger.info("中原银行-电子回单打印-接口：{}-{}-{}-请求参数：{}", getBizCode(),
                accNo, transDateStr, requestStr);
        return requestStr;
    }

    /**
     * 报文组装
     */
    public static String receiptRequest(String acNo, String transDate, String Reference) {
        // Begin and end date are both set to the one transaction date, and SeqList holds a single
        // Row, so one request asks for one receipt.
        String TrsCode = "B2EEleReceiptPrintDetailPrint";

        Element root = JDomExtUtils.createRoot("Message");

        JDomUtils.addChild(root, GLBPacker.getHeadPackerData(TrsCode));

        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcNo", acNo);
        JDomUtils.addChild(body, "BeginDate", transDate);
        JDomUtils.addChild(body, "EndDate", transDate);
        JDomUtils.addChild(body, "OpType", "0");
        JDomUtils.addChild(body, "Flag", "2");
        Element seqList = JDomUtils.addChild(body, "SeqList");
        Element row = JDomUtils.addChild(seqList, "Row");
        JDomUtils.addChild(row, "SeqNo", Reference);

        // The request is encoded with the context charset, while the reply is always parsed as GBK
        // below.
        String rqstStr = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        return rqstStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String rspStr)
    {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        logger.info("中原银行-电子回单打印-接口：{}-{}-{}-响应参数：{}", getBizCode(), accNo, transDateStr, rspStr);
        Map<String, String> receiptMap = receiptParser(rspStr);
        return BankReceiptResponseEB.success(receiptMap);
    }

    /**
     * 响应报文解析
     */
    public static Map<String, String> receiptParser(String response) {
        // Only an exactly empty string is caught here. Any other non-XML reply fails inside
        // str2DocGBK.
        if ("".equals(response)) {
            throw new ReceiptException(ResManager.loadKDString("银行返回响应报文为空",
                    "ReceiptPrintImpl_0", "ebg-receipt-banks-zyb-dc", new Object[0]));
        }

        Element root = JDomUtils.str2DocGBK(response).getRootElement();
        Element sys_Head = JDomUtils.getUnNullChildElement(root, "Sys_Head");
        String ReturnCode = JDomUtils.getUnNullChildText(sys_Head, "ReturnCode");// 响应码
        String ReturnMsg = JDomUtils.getUnNullChildText(sys_Head, "ReturnMsg");// 响应消息

        // Body, FileName and FileContent are read only after a 000000 code, so an error reply does
        // not need a Body.
        if ("000000".equalsIgnoreCase(ReturnCode)) {
            Map<String, String> map = new HashMap<>();

            Element Body = JDomUtils.getUnNullChildElement(root, "Body");
            String FileName = JDomUtils.getUnNullChildText(Body, "FileName");// 文件名称
            String FileContent = JDomUtils.getUnNullChildText(Body, "FileContent");// 文件内容(Base64编码)
            map.put("FileName", FileName);
            map.put("FileContent", FileContent);
            return map;
        }

        // Both the return code and the return message go into the exception text, so a caller such
        // as BankReceiptFetchListImpl sees the bank's reason.
        throw new ReceiptException(
                String.format(ResManager.loadKDString("银行返回错误。返回码：%s",
                        "ReceiptPrintImpl_4", "ebg-receipt-banks-zyb-dc", new Object[0]), ReturnCode) +
                String.format(ResManager.loadKDString("返回信息：%s",
                        "ReceiptPrintImpl_5", "ebg-receipt-banks-zyb-dc", new Object[0]), ReturnMsg));
    }

    @Override
    public String getDeveloper() {
        return "LW";
    }

    @Override
    public String getBizCode() {
        return "/b2e/B2EEleReceiptPrintDetailPrint.do";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单生成请求",
                "ReceiptPrintImpl_3", "ebg-receipt-banks-zyb-dc", new Object[0]);
    }


    /**
     * The password and fixed print options, including PDF download, go into the query string. The
     * content-type header declares GBK, matching how replies are parsed.
     */
    public void configFactory(ConnectionFactory factory) {
        String password = RequestContextUtils.getParameter().getBankParameter("Password");
        StringBuilder sb = new StringBuilder();
        sb.append("/b2e/B2EEleReceiptPrintDetailPrint.do").append("?userPassword=")
                .append(password)
                .append("&SIGDATA=0&_PrintCurrentPage='1'&_Download=pdf&_MultiReports=false&_HidePdfToolBar=false&_ForbidPdfPrint=false");
        factory.setUri(sb.toString());
        factory.setHttpHeader("content-type", "text/xml; charset=GBK");
        // 日志中隐藏密码
        String maskedUri = sb.toString().replace("userPassword=" + password, "userPassword=******");
        logger.info("接口名：{} uri:{}", "/b2e/B2EEleReceiptPrintDetailPrint.do", maskedUri);
    }
}
