/*
 * Builds the srv194_queryReceiptOrder request, which asks the bank whether a receipt file has been
 * generated for a transaction sequence number, and reduces the reply to the file address WJDZ.
 * pack takes that number from the request string and hands it, with the query session id and the
 * configured userID, to receiptDownloadPack. receiptDownloadPack builds the same NBCBEBankData
 * header as the account receipt query, signs opReq and serializes the document. parse runs
 * receiptDownloadPars, which turns an empty reply, a failing retCode, a pending status or a failed
 * status into a ReceiptException. Otherwise it wraps WJDZ as a success response.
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
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

/**
 *  回单生成结果查询
 */
public class ReceiptResultQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {
     /**
      * Shared logger for the request and reply traces written by pack and parse.
      */
     private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptResultQueryImpl.class);
    /**
     * 打包指令
     * @param bankReceiptRequest
     * @return
     */
    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String sessionId = LoginAndOut.getLoginAndOut().loginSessionId4Query();
        String userID = RequestContextUtils.getBankParameterValue("userID");
        // Here the request string ends up in the JYXH parameter, not in opReq's serialNo as it
        // does in the account receipt query.
        String serialNo = bankReceiptRequest.getRequestStr();
        String requestStr = receiptDownloadPack(userID, sessionId,serialNo);
        logger.info("账号：{}-日期：{}-srv194_queryReceiptOrder接口请求日志：",accNo,transDate,requestStr);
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
        logger.info("账号：{}-日期：{}-srv194_queryReceiptOrder接口响应日志：",accNo,transDate,responseStr);
        // A success response is built only when receiptDownloadPars returns, which means the
        // status was neither 0 nor 2.
        String detailPars = receiptDownloadPars(responseStr);
        return BankReceiptResponseEB.success(detailPars);
    }

    @Override
    public String getDeveloper() {
        return "lw";
    }

    @Override
    public String getBizCode() {
        // The same text is passed as serviceId by receiptDownloadPack and is named in the
        // empty-reply error message.
        return "srv194_queryReceiptOrder";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单生成结果查询","ReceiptResultQueryImpl_0",
                "ebg-receipt-banks-nbcb-dc",new Object[0]);
    }

    /**
     * 生成回单生成结果查询报文
     * @param serialNo 客户回单信息查询返回的交易序号
     * @return
     */
    public static String receiptDownloadPack(String userID,String sessionId,String serialNo){
        // Uses functionId 02 and functionName receiptDownload, where the account receipt query
        // uses 01 and receiptDetail.
        Element root = getRoot(userID, sessionId, "srv194_queryReceiptOrder", "02", "receiptDownload");
        Element opReq = JDomUtils.addChild(root, "opReq");
        // opReq gets a freshly generated serial on every call, so two packs for the same JYXH
        // carry different serials.
        String serialNoNew = Sequence.gen16Sequence();
        JDomUtils.addChild(opReq, "serialNo", serialNoNew);
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "JYXH", serialNo);
        // Signing covers opReq only and must follow the last child added to it. signData is then
        // placed beside opReq under the root.
        String signData = SignService.sign(opReq);
        JDomUtils.addChild(root, "signData", signData);
        return JDomUtils.doc2Str(new Document(root), "", "UTF-8", false);
    }
    /**
     * Private static copy of the header builder in AccountReceiptQueryImpl; it has to be static
     * because receiptDownloadPack is static. Changes to the header layout must be made in both.
     */
    private static Element getRoot(String userID, String sessionId,String serviceId,String functionId,String functionName) {
        Element root = JDomExtUtils.createRoot("NBCBEBankData");
        JDomUtils.addChild(root, "sessionId", sessionId);
        JDomUtils.addChild(root, "serviceId",serviceId);
        JDomUtils.addChild(root, "customerId", userID);
        JDomUtils.addChild(root, "softwareId", "002");
        JDomUtils.addChild(root, "functionId", functionId);
        JDomUtils.addChild(root, "functionName", functionName);
        return root;
    }


    /**
     * 解析回单生成结果查询报文
     * @param response
     * @return 回单文件地址
     */
    public String receiptDownloadPars(String response) {
        // This is an instance method rather than static because the empty-reply message names the
        // service through getBizCode. Only the empty string is caught here.
        if("".equals(response)){
            throw new ReceiptException(String.format(ResManager.loadKDString("接口银行返回响应报文为空%s",
                    "ReceiptResultQueryImpl_5",
                    "ebg-receipt-banks-nbcb-dc",new Object[0]),this.getBizCode()));
        }
        Element root = JDomUtils.str2DocUTF8(response).getRootElement();
        String retCode = JDomUtils.getUnNullChildText(root, "retCode");
        String errorMsg = JDomUtils.getUnNullChildText(root, "errorMsg");
        // The outer return code accepts 0000 or 000000; anything else fails with retCode and
        // errorMsg.
        if (!"0000".equals(retCode)&&!"000000".equals(retCode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单生成状态查询失败。错误码：%s",
                    "ReceiptResultQueryImpl_6",
                    "ebg-receipt-banks-nbcb-dc",new Object[0]),retCode)+
                    String.format(ResManager.loadKDString("错误信息：%s",
                            "ReceiptResultQueryImpl_7",
                            "ebg-receipt-banks-nbcb-dc",new Object[0]),errorMsg));
        }
        Element opRep = JDomUtils.getUnNullChildElement(root, "opRep");
        Element opResult = JDomUtils.getUnNullChildElement(opRep, "opResult");
        // ZLZT decides the outcome below, and WJDZ is returned only when ZLZT allows it. Both are
        // read before the status is tested.
        String ZLZT = JDomUtils.getUnNullChildText(opResult, "ZLZT");
        String WJDZ = JDomUtils.getUnNullChildText(opResult, "WJDZ");
        // Status 0 means the file request was accepted and the bank is still working on it. It is
        // reported by throwing the same ReceiptException type as a failure, so only the message
        // tells the two apart.
        if ("0".equalsIgnoreCase(ZLZT)) {
            throw new ReceiptException(ResManager.loadKDString("已发起回单文件生成请求，银行处理中",
                    "ReceiptResultQueryImpl_2",
                    "ebg-receipt-banks-nbcb-dc",new Object[0]));
        }
        // Status 2 is treated as a failed generation. It reuses the retCode error text, filled
        // with the outer retCode and errorMsg that already passed the check above.
        if("2".equalsIgnoreCase(ZLZT)){
            throw new ReceiptException(String.format(ResManager.loadKDString("回单生成状态查询失败。错误码：%s",
                    "ReceiptResultQueryImpl_6",
                    "ebg-receipt-banks-nbcb-dc",new Object[0]),retCode)+
                    String.format(ResManager.loadKDString("错误信息：%s",
                            "ReceiptResultQueryImpl_7",
                            "ebg-receipt-banks-nbcb-dc",new Object[0]),errorMsg));
        }
        // Any ZLZT other than 0 or 2, for example 1 or an empty value, returns WJDZ as is, even
        // when WJDZ itself is empty.
        return WJDZ;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Uses the same connection setup as the account receipt query.
        NBCBEBankDataHelper.configConnection(factory);
    }
}
