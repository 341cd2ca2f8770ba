/*
 * Sends a bank receipt request over TCP and hands back the bank's reply. pack logs the account and
 * date with the thread's EBContext IDs, then returns the caller's prebuilt request string
 * unchanged. recv strips a fixed 12-character prefix from the raw reply, and parse wraps what
 * remains as a success result.
 */
package kd.ebg.receipt.banks.zsb.dc.service.receipt.api;

import java.io.InputStream;
import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class ZsbBankReceiptRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ZsbBankReceiptRequestImpl.class);

    /**
     * 直接返回请求中携带的请求参数
     */
    @Override
    public String pack(BankReceiptRequest request) {
        // The context IDs are read only for the log line, so pack needs an EBContext set on the
        // current thread.
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String requestStr = request.getRequestStr();
        logger.info("浙商银行请求银行接口-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}", bankVersionId, bankLoginID, accNo, transDate, requestStr);
        return requestStr;
    }

    @Override
    public String recv(InputStream inputStream) {
        // super.recv reads the raw reply text, and parseRecvMsg then drops its first 12 characters
        // before parse sees it.
        return parseRecvMsg(super.recv(inputStream));
    }

    /**
     * 记录响应后原样返回成功结果
     */
    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        logger.info("浙商银行请求银行接口-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}", bankVersionId, bankLoginID, accNo, transDate, responseStr);
        // The reply content is not checked here, so any reply, including an empty string, becomes
        // a success result.
        return BankReceiptResponseEB.success(responseStr);
    }

    /**
     * 去掉响应报文的前12个字符，空报文返回空串
     */
    public static String parseRecvMsg(String recvStr) {
        // A non-empty reply must have at least 12 characters, or substring throws. For example, a
        // 20-character reply yields its last 8 characters.
        if (!StringUtils.isEmpty(recvStr)) {
            return recvStr.substring(12);
        }
        return "";
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "ZSB_BANK_RECEIPT_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行回单接口请求", "ZsbBankReceiptRequestImpl_0", "ebg-receipt-banks-zsb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // This runs after the base configuration, so the protocol is applied last.
        factory.setProtocol("tcp");
    }


}
