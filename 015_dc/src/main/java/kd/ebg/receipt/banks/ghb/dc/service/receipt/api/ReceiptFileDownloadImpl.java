/*
 * Builds and reads the ZTSA63Q24 exchange, which fetches the content of one receipt. pack takes
 * the trade date, host sequence number and counterpart account from the request's params map, adds
 * the account number and the current bank login, and passes them to RequestPack.receiptDownload.
 * parse hands the bank's reply to ReponsePars.receiptParser and wraps the CONTENT text in a
 * success response.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class ReceiptFileDownloadImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptFileDownloadImpl.class);
    @Override
    public String pack(BankReceiptRequest request) {
        // The formatted transaction date only labels the log line, and the request itself uses the
        // TRNDT entry from the params map.
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate(), "yyyyMMdd");
        String accNo = request.getAccNo();
        Map<String, Object> paramMap = request.getParamsMap();
        // The casts expect string entries, and a missing key gives null here.
        String TRNDT = (String) paramMap.get("TRNDT");
        String HOSTSEQNO = (String) paramMap.get("HOSTSEQNO");
        String OPPOACCTNO = (String) paramMap.get("OPPOACCTNO");
        String bankLoginId = EBContext.getContext().getBankLoginID();
        // Argument order matters, because HOSTSEQNO becomes the request's TRNSEQNO and OPPOACCTNO
        // becomes its RCVACCTNO.
        String requestStr = RequestPack.receiptDownload(TRNDT,HOSTSEQNO,accNo,OPPOACCTNO,bankLoginId);
        logger.info("华兴银行直联版-接口（ZTSA63Q24）-{}-{}请求报文：{}", accNo, transDateStr, requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate(), "yyyyMMdd");
        String accNo = request.getAccNo();
        logger.info("华兴银行直联版-接口（ZTSA63Q24）-{}-{}-响应报文：{}", accNo, transDateStr, responseStr);
        // An empty reply or any code other than 000000 throws ReceiptException inside the parser,
        // so this line returns only with the CONTENT text.
        String CONTENT = ReponsePars.receiptParser(responseStr);
        return BankReceiptResponseEB.success(CONTENT);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "ZTSA63Q24";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("华兴银行直联版-电子回单查询请求（ZTSA63Q24）","ReceiptFileDownloadImpl_0","ebg-receipt-banks-ghb-dc",new Object[0]);
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        // It runs after super, so this path replaces any URI the parent has set.
        super.configFactory(factory);
        factory.setUri("/ghbankgayway4ent/rest/gayway");
    }
}
