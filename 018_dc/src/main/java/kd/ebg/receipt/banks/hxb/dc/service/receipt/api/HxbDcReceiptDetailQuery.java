/*
 * Wraps the xhj8035 receipt detail query as a framework bank call: pack builds the request for the
 * page held in the inherited current-page state, parse logs and delegates to
 * ReceiptParser.parseXhj8035, and queryReceiptDetail drives doBiz page by page to collect every
 * detail string for one account and day.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt.api;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 华夏银行—电子回单明细查询
 */
public class HxbDcReceiptDetailQuery extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HxbDcReceiptDetailQuery.class);

    @Override
    public String pack(BankReceiptRequest bankDetailRequest) {
        String accNo = bankDetailRequest.getAccNo();
        String transDateStr = bankDetailRequest.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // The inherited current page is a string and must hold a number, since it becomes the
        // record offset in the packed request.
        int currentPage = Integer.parseInt(getCurrentPage());
        String receiptRequest = ReceiptPacker.packXhj8035(accNo, bankDetailRequest.getTransDate(), currentPage);
        logger.info("华夏银行——xhj8035电子回单明细查询请求-{}-{}：{}", accNo, transDateStr, receiptRequest);
        return receiptRequest;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String accNo = request.getAccNo();
        String transDateStr = request.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        logger.info("华夏银行——xhj8035电子回单明细查询响应-{}-{}：{}", accNo, transDateStr, responseStr);
        BankReceiptResponseEB receiptResponseEB = ReceiptParser.parseXhj8035(request, responseStr);
        return receiptResponseEB;
    }

    /**
     * 电子回单下载 明细查询
     * 华夏银行—电子回单明细查询
     *
     * @param accNo     银行账号
     * @param transDate 查询日期
     * @return 全部分页的明细信息
     */
    public static List<String> queryReceiptDetail(String accNo, LocalDate transDate) {
        List<String> detailInfos = new ArrayList<>(1);
        // A fresh instance per call keeps this page state apart from other queries.
        HxbDcReceiptDetailQuery query = new HxbDcReceiptDetailQuery();
        BankReceiptRequest bankDetailRequest =
                BankReceiptRequest.builder()
                        .accNo(accNo)
                        .transDate(transDate)
                        .build();
        query.setCurrentPage("1");
        query.setLastPage(false);

        // The loop ends only through the last-page flag; here it is set once a response or its
        // data is null, so each non-null page advances the counter by one.
        while (!query.isLastPage()) {
            BankReceiptResponseEB response = query.doBiz(bankDetailRequest);
            if (Objects.nonNull(response) && Objects.nonNull(response.getData())) {
                // Data is taken as a list of strings and appended in page order.
                detailInfos.addAll((List<String>) response.getData());
                int currentPage = Integer.parseInt(query.getCurrentPage());
                query.setCurrentPage(currentPage + 1);
            } else {
                query.setLastPage(true);
            }
        }
        return detailInfos;
    }

    @Override
    public String getDeveloper() {
        return "dev01";
    }

    @Override
    public String getBizCode() {
        // This code is also the message type written first into the request by ReceiptPacker.
        return "xhj8035";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单明细查询", "HxbDcReceiptDetailQuery_0", "ebg-receipt-banks-hxb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Uses the inherited connection setup without change.
        super.configFactory(factory);
    }
}
