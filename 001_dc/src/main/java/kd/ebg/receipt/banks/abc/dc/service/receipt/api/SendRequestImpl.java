/*
 * Forwards a request string that the caller has already built to the bank, unchanged. It hands
 * back the raw reply as a success after logging it with the bank version, login, account and date
 * from the request context. It does no parsing or checking of the reply, so the caller must read
 * the reply itself.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.api;

import java.time.LocalDate;

import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 中国农业银行银行公网版请求银行接口类
 */
public class SendRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SendRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // No packing happens here; the caller must have put the complete message into the request
        // beforehand.
        return bankReceiptRequest.getRequestStr();
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();

        logger.info("中国农业银行银行公网版请求银行接口-电子回单文件名查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}", bankVersionId, bankLoginID, accNo, transDate, responseStr);

        // Every reply is wrapped as a success, even an error reply from the bank, so error
        // detection is left to whoever reads the string.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // All three descriptive methods return null, so this operation has no business code or
        // description of its own.
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
