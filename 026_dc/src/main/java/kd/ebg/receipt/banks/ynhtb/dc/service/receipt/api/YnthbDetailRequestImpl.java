/*
 * Pass-through adapter for the transaction-detail query. pack returns the request string already
 * stored on the BankReceiptRequest, and parse wraps the raw reply as a success without reading it.
 * Both log the bank version and login ID from the current EBContext, with the account, transaction
 * date and payload. That context must be set before either call.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt.api;

import java.time.LocalDate;

import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * @desc 明细
 */
public class YnthbDetailRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(YnthbDetailRequestImpl.class);

    /**
     * Explicit no-argument constructor; there are no instance fields, so instances hold no state
     * of their own.
     */
    public YnthbDetailRequestImpl() {
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String requestStr = bankReceiptRequest.getRequestStr();
        this.logger.info("红塔银行请求银行接口-交易明细查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}",
                bankVersionID, bankLoginID, accNo, transDate, requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        this.logger.info("红塔银行请求银行接口-交易明细查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}",
                bankVersionID, bankLoginID, accNo, transDate, responseStr);
        // Any reply counts as success here; a non-000000 RspCode is detected only when the string
        // goes through ResponseParser.parse.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        // Returns null, as do getBizCode and getBizDesc, so this adapter supplies no identifying
        // values.
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
