/*
 * Pass-through adapter for the receipt-file download call. pack returns the request string already
 * stored on the BankReceiptRequest, unchanged. parse wraps the raw bank response in a success
 * result without reading it. Both steps log the bank version and login ID from the current
 * EBContext, along with the account, transaction date and payload. The context must therefore be
 * set on the calling thread before either method runs.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt.api;

import java.time.LocalDate;

import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class YnthbBankReceiptDwonloadRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    /**
     * Shared by all instances; pack and parse reach it through this, which Java resolves to the
     * static field.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(YnthbBankReceiptDwonloadRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String requestStr = bankReceiptRequest.getRequestStr();
        this.logger.info("红塔银行请求银行接口-电子回单文件下载-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}",
                bankVersionID, bankLoginID, accNo, transDate, requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        this.logger.info("红塔银行请求银行接口-电子回单文件下载-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}",
                bankVersionID, bankLoginID, accNo, transDate, responseStr);
        // No return code is checked here, so any response string, even an error reply, comes back
        // as success. In the shown code, RspCode is checked only in ResponseParser.parse.
        return BankReceiptResponseEB.success(responseStr);
    }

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
