/*
 * Sends a receipt query request to the bank and logs both directions. pack passes the request
 * string through unchanged and parse wraps the reply as success. Unlike the download request, both
 * calls work on their own and need no shared state. The whole reply is logged without shortening
 * and the framework's own response logging stays on. The HTTP body is declared as XML.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt.api;

import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class BankReceiptInfoRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptInfoRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        // Bank version and front-end login ID are read from the per-call context only for logging.
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String requestStr = request.getRequestStr();
        logger.info("请求银行接口-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}", bankVersionId, bankLoginID, accNo, transDate, requestStr);
        // The request string is sent exactly as supplied, so any encoding must be done before
        // pack.
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The full response is logged, however long it is.
        logger.info("请求银行接口-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}", bankVersionId, bankLoginID, accNo, transDate, responseStr);
        // Any reply counts as success, because no field of it is inspected.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Returns the same business code as the download request class.
        return "BANK_RECEIPT_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银行回单接口请求", "BankReceiptInfoRequestImpl_0", "ebg-receipt-banks-citicb-dc",
                new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Applied after the parent configuration so this header takes effect over it.
        connectionFactory.setHttpHeader("Content-Type", "application/xml");
    }
}
