/*
 * Queries one day's account transactions from the bank and turns each returned record into a
 * string map. pack builds the GBK query XML, logs in to obtain a session, stores that session as
 * the running parameter dse_sessionId and wraps the query with it. configFactory points the
 * connection at /CM/APIReqServlet. parse validates the record count and the return code, then
 * reads each opResult under opResultSet into a map keyed ApsNo, OppAcctNo, Amount, Balance and
 * DbCrdtFlg.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bosh.dc.service.api.login.LoginAndOut;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.Packer;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

public class BankReceiptImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String squence = Sequence.genSequence();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        // BeginDate and EndDate are both set from this single transDate in yyyyMMdd form, so one
        // query covers one calendar day.
        String curDate = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        //请求报文
        Element root = JDomExtUtils.createRoot("BOSEBankData");
        Element opReq = JDomExtUtils.addChild(root, "opReq");
        JDomExtUtils.addChild(opReq, "serialNo", squence);
        JDomExtUtils.addChild(opReq, "reqTime",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomExtUtils.addChild(ReqParam, "AcctNo", bankReceiptRequest.getAccNo());
        JDomExtUtils.addChild(ReqParam, "BeginDate", curDate);
        JDomExtUtils.addChild(ReqParam, "EndDate", curDate);
        // CurrentIndex and PageSize are sent as empty elements, so no paging position is supplied.
        JDomExtUtils.addChild(ReqParam, "CurrentIndex", "");
        JDomExtUtils.addChild(ReqParam, "PageSize", "");

        String reqStr = JDomUtils.root2String(root, "GBK");

        String session = "";
        try {
            // The session is stored under dse_sessionId, the key DownLoadReceiptImpl.configFactory
            // reads from the context's running params to build the download URI; a login failure
            // is rethrown as a service exception and nothing is packed.
            session = LoginAndOut.login4GetSession();
            RequestContextUtils.setRunningParam("dse_sessionId", session);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        // Packer wraps the query XML with the session and the operation name
        // MCAcctTxnRcrdQry1_1Op.
        return Packer.getCommonBizReqData(session, "MCAcctTxnRcrdQry1_1Op", reqStr);

    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String s) {
        logger.info("\u63a5\u6536\u8bf7\u6c42\u62a5\u6587>>>>>>>>{}", s);
        List<Map<String, String>> result = new ArrayList<>(8);
        // The reply is parsed as GBK, the same encoding pack used for the request.
        Element BOSEBankData = JDomUtils.string2Root(s, "GBK");
        Element opRep = JDomUtils.getUnNullChildElement(BOSEBankData, "opRep");
        String retCode = JDomUtils.getUnNullChildText(opRep, "retCode");
        String errMsg = JDomUtils.getUnNullChildText(opRep, "errMsg");
        Element opResult = JDomUtils.getUnNullChildElement(opRep, "opResult");
        String TotalCount = JDomUtils.getUnNullChildText(opResult, "TotalCount");
        // The count is checked before retCode, so a reply with an empty or zero TotalCount raises
        // the zero-records exception even when retCode also reports an error.
        if ("".equals(TotalCount) || "0".equals(TotalCount) || TotalCount == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "\u8d26\u6237\u4ea4\u6613\u8bb0\u5f55\u67e5\u8be2\u201cMCAcctTxnRcrdQry1_1Op\u201d\u8fd4\u56de\u8bb0\u5f55\u6570\u4e3a0",
                    "BankReceiptImpl_0", "ebg-receipt-banks-bosh-dc", new Object[0]));
        }

        // Any retCode other than "0" (compared ignoring case) throws, with the code and the bank's
        // errMsg joined into one message.
        if (!"0".equalsIgnoreCase(retCode)) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("\u94f6\u884c\u8fd4\u56de\u9519\u8bef\u3002\u8fd4\u56de\u7801\uff1a%s",
                            "BankReceiptImpl_4", "ebg-receipt-banks-bosh-dc", new Object[0]), retCode)
                    + String.format(ResManager.loadKDString("\u9519\u8bef\u63cf\u8ff0\uff1a%s",
                    "BankReceiptImpl_5", "ebg-receipt-banks-bosh-dc", new Object[0]), errMsg));
        }
        //成功情况下
        Element opResultSet = JDomUtils.getUnNullChildElement(opRep, "opResultSet");
        // Only the direct opResult children of opResultSet are read; an empty set yields an empty
        // success list.
        List<Element> opResults = opResultSet.getChildren("opResult");
        opResults.forEach(e -> {
            Map<String, String> map = new HashMap<>();
            String OppAcctNo = JDomUtils.getUnNullChildText(e, "OppAcctNo");
            String Amount = JDomUtils.getUnNullChildText(e, "Amount");
            // Amount is normalized to two decimals, so "1234.5" parses to 1234.5 and is emitted as
            // "1234.50"; a blank or non-numeric Amount throws NumberFormatException and fails the
            // whole parse.
            double amount = Double.parseDouble(Amount);
            Amount = String.format("%.2f", amount);
            String ApsNo = JDomUtils.getUnNullChildText(e, "ApsNo");
            // A blank ApsNo is only logged; the record is still added to the result with an empty
            // ApsNo.
            if ("".equalsIgnoreCase(ApsNo)) {
                logger.info("\u4e0a\u6d77\u94f6\u884c \u8d26\u6237\u4ea4\u6613\u8bb0\u5f55\u67e5\u8be2\u201cMCAcctTxnRcrdQry1_1Op\u201d \u54cd\u5e94\u4e2d\uff1a" + e + "\u6b64\u7b14\u4ea4\u6613\u56de\u5355\u7f16\u53f7\u8fd4\u56de\u4e3a\u7a7a\uff01");
            }
            String Balance = JDomUtils.getUnNullChildText(e, "Balance");
            String DbCrdtFlg = JDomUtils.getUnNullChildText(e, "DbCrdtFlg");
            // Balance is kept as the bank sent it, unlike Amount, which is reformatted.
            map.put("ApsNo", ApsNo);
            map.put("OppAcctNo", OppAcctNo);
            map.put("Amount", Amount);
            map.put("Balance", Balance);
            map.put("DbCrdtFlg", DbCrdtFlg);
            result.add(map);
        });

        return BankReceiptResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "0095";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString(
                "\u83b7\u53d6\u56de\u5355\u6587\u4ef6\u6587\u4ef6\u6d41",
                "BankReceiptImpl_3", "ebg-receipt-banks-bosh-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The query goes to the general API servlet, while the session and download calls use
        // their own servlets.
        factory.setUri("/CM/APIReqServlet");
        factory.setHttpHeader("User-Agent", "MSIE");
    }
}
