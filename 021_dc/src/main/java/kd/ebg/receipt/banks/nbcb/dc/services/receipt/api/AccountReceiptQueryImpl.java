/*
 * Builds the srv193_accountReceiptQuery request, which asks the bank about one account's receipts
 * for one transaction date, and reduces the bank's reply to a single transaction sequence number.
 * pack gathers the account, the date, a query session id and the configured userID, then hands
 * them to receiptDetailPack. receiptDetailPack builds the header through getRoot, fills and signs
 * the opReq block, and serializes the document. parse passes the reply to receiptDetailPars, which
 * rejects empty text, a failing retCode or a failing YDDM answer code, and otherwise returns JYXH
 * wrapped as a success response. Connection settings come from NBCBEBankDataHelper through
 * configFactory.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.receipt.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.nbcb.dc.services.NBCBEBankDataHelper;
import kd.ebg.receipt.banks.nbcb.dc.services.login.LoginAndOut;
import kd.ebg.receipt.banks.nbcb.dc.services.sign.SignService;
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

import org.jdom.Document;
import org.jdom.Element;

/**
 *  回单查询
 */
public class AccountReceiptQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {
     /**
      * Shared by every instance; pack and parse log the account and date of each exchange through
      * it.
      */
     private static EBGLogger logger = EBGLogger.getInstance().getLogger(AccountReceiptQueryImpl.class);
    /**
     * 打包指令
     * @param bankReceiptRequest
     * @return
     */
    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        // A session id is fetched on each pack call and sent in the header's sessionId element.
        String sessionId = LoginAndOut.getLoginAndOut().loginSessionId4Query();
        String userID = RequestContextUtils.getBankParameterValue("userID");
        // The request string is not parsed here; it is sent unchanged as the opReq serialNo.
        String serialNo = bankReceiptRequest.getRequestStr();
        String requestStr =receiptDetailPack(accNo,transDate, userID, sessionId,serialNo);
        logger.info("账号：{}-日期：{}-srv193_accountReceiptQuery接口请求日志：",accNo,transDate,requestStr);
        return requestStr;
    }

    /**
     * 处理银行响应指令
     * @param bankReceiptRequest
     * @param responseStr
     * @return
     */
    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        logger.info("账号：{}-日期：{}-srv193_accountReceiptQuery接口响应日志：",accNo,transDate,responseStr);
        // Any failure in the reply surfaces as a ReceiptException from receiptDetailPars, so a
        // success response is built only when both status checks pass.
        String detailPars = receiptDetailPars(responseStr);
        return BankReceiptResponseEB.success(detailPars);
    }

    @Override
    public String getDeveloper() {
        return "lw";
    }

    /**
     * Matches the serviceId literal that receiptDetailPack passes to getRoot.
     */
    @Override
    public String getBizCode() {
        return "srv193_accountReceiptQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单查询","AccountReceiptQueryImpl_0",
                "ebg-receipt-banks-nbcb-dc",new Object[0]);
    }

    /**
     * 生成客户回单信息查询报文
     * @param accNo
     * @param transDate
     * @param userID
     * @param sessionId
     * @param serialNo
     * @return
     */
    public String receiptDetailPack(String accNo, LocalDate transDate,String userID,String sessionId,String serialNo){
        // The header carries functionId 01 and functionName receiptDetail. The result query in
        // this package uses 02 and receiptDownload on the same root layout.
        Element root = getRoot(userID, sessionId, "srv193_accountReceiptQuery", "01", "receiptDetail");
        Element opReq = JDomUtils.addChild(root, "opReq");
        JDomUtils.addChild(opReq, "serialNo", serialNo);
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "ZHHA", accNo);
        // ZZH is sent as an empty element rather than left out.
        JDomUtils.addChild(ReqParam, "ZZH", "");
        // The date goes out in compact yyyyMMdd form, with no separators.
        JDomUtils.addChild(ReqParam, "CXRQ", transDate.format(DateTimeFormatter.BASIC_ISO_DATE));
        // Only opReq is signed, and only after all of its children are added. Anything appended to
        // opReq after this call would not be covered by signData, which sits beside opReq under
        // the root.
        String signData = SignService.sign(opReq);
        JDomUtils.addChild(root, "signData", signData);
        return JDomUtils.doc2Str(new Document(root), "", "UTF-8", false);
    }
    /**
     * Builds the NBCBEBankData root with the common header fields in fixed order: sessionId,
     * serviceId, customerId (the userID), a constant softwareId, functionId and functionName.
     * Callers append opReq and signData after it.
     */
    public Element getRoot(String userID, String sessionId,String serviceId,String functionId,String functionName) {
        Element root = JDomExtUtils.createRoot("NBCBEBankData");
        JDomUtils.addChild(root, "sessionId", sessionId);
        JDomUtils.addChild(root, "serviceId", serviceId);
        JDomUtils.addChild(root, "customerId", userID);
        JDomUtils.addChild(root, "softwareId", "002");
        JDomUtils.addChild(root, "functionId", functionId);
        JDomUtils.addChild(root, "functionName", functionName);
        return root;
    }

    /**
     * 解析客户回单信息查询报文
     * @param response
     * @return 每笔回单的交易序号
     */
    public static String receiptDetailPars(String response) {
        // Only the empty string is rejected here; any other text goes straight to the XML parser.
        if("".equals(response)){
            throw new ReceiptException(ResManager.loadKDString("银行返回响应报文为空",
                    "AccountReceiptQueryImpl_1",
                    "ebg-receipt-banks-nbcb-dc",new Object[0]));
        }
        Element root = JDomUtils.str2DocUTF8(response).getRootElement();
        String retCode = JDomUtils.getUnNullChildText(root, "retCode");
        String errorMsg = JDomUtils.getUnNullChildText(root, "errorMsg");
        // Either 0000 or 000000 counts as success for the outer return code. Any other value
        // fails, with retCode and errorMsg in the message.
        if (!"0000".equals(retCode)&&!"000000".equals(retCode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("客户回单信息查询失败。返回码：%s",
                    "AccountReceiptQueryImpl_8",
                    "ebg-receipt-banks-nbcb-dc",new Object[0]),retCode)+
                    String.format(ResManager.loadKDString("错误信息：%s",
                            "AccountReceiptQueryImpl_9",
                            "ebg-receipt-banks-nbcb-dc",new Object[0]),errorMsg));
        }
        // A successful retCode is not enough. The answer code YDDM inside opRep/opResult is
        // checked against the same two success codes, and SBYY supplies the failure reason.
        Element opRep = JDomUtils.getUnNullChildElement(root, "opRep");
        Element opResult = JDomUtils.getUnNullChildElement(opRep, "opResult");
        String YDDM = JDomUtils.getUnNullChildText(opResult, "YDDM");
        String SBYY = JDomUtils.getUnNullChildText(opResult, "SBYY");
        if (!"0000".equals(YDDM)&&!"000000".equals(YDDM)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("客户回单信息查询失败。应答代码：%s",
                    "AccountReceiptQueryImpl_6",
                    "ebg-receipt-banks-nbcb-dc",new Object[0]),YDDM)+
                    String.format(ResManager.loadKDString("失败原因：%s",
                            "AccountReceiptQueryImpl_7",
                            "ebg-receipt-banks-nbcb-dc",new Object[0]),SBYY));
        }
        // JYXH is the value handed back. ReceiptResultQueryImpl sends a value under this same
        // element name when it asks about the generated receipt file.
        String serialNo = JDomUtils.getUnNullChildText(opResult, "JYXH");
        return serialNo;
    }

    /**
     * Connection setup is delegated, so both NBCB receipt calls shown here use the same
     * configuration routine.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        NBCBEBankDataHelper.configConnection(factory);
    }
}
