/*
 * Pass-through adapter for the receipt file-name query. pack hands back the prebuilt request
 * string from the BankReceiptRequest, and parse returns the raw response wrapped as a success;
 * neither changes the payload. Each step logs the bank version and login ID from the current
 * EBContext, together with the account, transaction date and payload, so the context must be
 * populated first. getDeveloper, getBizCode and getBizDesc all return null.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt.api;

import java.time.LocalDate;

import kd.ebg.receipt.banks.zzb.dc.service.receipt.api.ZzbBankReceiptNameRequestImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class YnthbBankReceiptNameRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    /**
     * The logger is obtained under ZzbBankReceiptNameRequestImpl's class, so entries written by
     * this adapter appear under that logger name.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ZzbBankReceiptNameRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String requestStr = bankReceiptRequest.getRequestStr();
        this.logger.info("红塔银行请求银行接口-电子回单文件名查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}",
                bankVersionID, bankLoginID, accNo, transDate, requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        this.logger.info("红塔银行请求银行接口-电子回单文件名查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}",
                bankVersionID, bankLoginID, accNo, transDate, responseStr);
        // The response string is passed through untouched, so any return-code check has to happen
        // wherever the string is later consumed.
        return BankReceiptResponseEB.success(responseStr);    }

    @Override
    public String getDeveloper() {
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
