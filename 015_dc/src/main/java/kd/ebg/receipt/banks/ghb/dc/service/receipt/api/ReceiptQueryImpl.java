/*
 * Builds and reads the ZTSA63Q03 exchange, which lists an account's transactions for one day. pack
 * formats the request's transaction date as yyyyMMdd and, together with the account number and
 * current bank login, has RequestPack.receiptDetailt build the XML. parse turns the reply into
 * DetailInfo rows through ReponsePars.detailParser and wraps the list in a success response.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt.api;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class ReceiptQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptQueryImpl.class);
    @Override
    public String pack(BankReceiptRequest request) {
        // This yyyyMMdd string is sent as both the begin date and the end date, so one query
        // covers a single calendar day.
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate(), "yyyyMMdd");
        String accNo = request.getAccNo();
        String bankLoginId = EBContext.getContext().getBankLoginID();
        String requestStr = RequestPack.receiptDetailt(accNo,transDateStr,bankLoginId);
        logger.info("华兴银行直联版-接口（ZTSA63Q03）-{}-{}请求报文：{}", accNo, transDateStr, requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate(), "yyyyMMdd");
        String accNo = request.getAccNo();
        logger.info("华兴银行直联版-接口（ZTSA63Q03）-{}-{}-响应报文：{}", accNo, transDateStr, responseStr);
        // A reply with code 000000 and no ROW elements yields an empty list rather than an error,
        // while other codes throw.
        List<DetailInfo> detailInfos = ReponsePars.detailParser(responseStr);
        return BankReceiptResponseEB.success(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "ZTSA63Q03";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("华兴银行直联版-电子回单查询请求（ZTSA63Q03）","ReceiptQueryImpl_0", "ebg-receipt-banks-ghb-dc",new Object[0]);
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // This is the same gateway path as ZTSA63Q24, so the two calls differ only in their TRNCD
        // and body fields, not in URI.
        factory.setUri("/ghbankgayway4ent/rest/gayway");
    }
}
