/*
 * Builds the download request for a bank receipt and logs the bank's reply. The request string
 * comes from the incoming request unchanged, and any successful reply is wrapped as the result.
 * pack switches off the framework's response-log writing before the exchange, and parse switches
 * it back on, so pack must run before parse. Logging then stays limited to this class's own
 * shortened entry.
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

public class BankReceiptDownRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        // Bank version and front-end login ID come from the per-call context and are used only for
        // the log line.
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String requestStr = request.getRequestStr();
        logger.info("请求回单下载接口-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}", bankVersionId, bankLoginID, accNo, transDate, requestStr);
        // Stops the framework from writing the response to its log, which parse reverses first
        // thing.
        EBContext.getContext().setRemoveWriteResponseLog(true);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // 恢复响应报文日志的写入
        EBContext.getContext().setRemoveWriteResponseLog(false);
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Logs at most 999 characters: a 1500-character reply logs its first 999, while a
        // 1000-character reply is logged whole.
        logger.info("请求回单下载接口-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}", bankVersionId, bankLoginID, accNo, transDate, responseStr.length() > 1000 ? responseStr.substring(0, 999) : responseStr);

        // The raw reply is returned as success with no check of its content.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "BANK_RECEIPT_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银行回单下载接口请求", "BankReceiptDownRequestImpl_0", "ebg-receipt-banks-citicb-dc",
                new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Runs after the parent setup so the XML content type is applied on top of it.
        connectionFactory.setHttpHeader("Content-Type", "application/xml");
    }
}
