/*
 * Fetches the bank's electronic receipt list, biz code CL0146, page by page. queryReceiptList uses
 * the inherited current-page value as a record offset: it starts at "0" and adds 100 after each
 * doBiz call. The loop stops once parse marks the last page. pack reads that offset into the
 * request, and parse sets the last-page flag when fewer than 100 entries come back. Entries from
 * all pages are appended, in order, into one list of JSON strings.
 */
package kd.ebg.receipt.banks.crcb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.crcb.dc.service.helper.RequestPacker;
import kd.ebg.receipt.banks.crcb.dc.service.helper.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;

/**
 * 查询获取电子回单列表
 */
public class BankQueryReceiptListImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        // The current page holds a record offset, not a page number, for example 0, 100, 200. It
        // must be a numeric string or parseInt throws NumberFormatException.
        int startIndex= Integer.parseInt(this.getCurrentPage());
        return RequestPacker.packReceiptQueryMessage(accNo, transDate, startIndex);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        List<String> results = ResponseParser.parserReceiptMessage(responseStr);
        // Example: a page of 100 entries leaves the flag false and another request goes out at
        // offset +100, while 37 entries end the loop. If the total is exactly 100, one more
        // request returns 0 entries and ends it.
        if (results.size() == 0 || results.size()<100) {
            this.setLastPage(true);
        }
        return BankReceiptResponseEB.success(results);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "CL0146";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取电子回单列表信息", "BankQueryReceiptListImpl_0", "ebg-receipt-banks-crcb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
       factory.setHttpHeader("Content-Type","text/xml;charset=UTF-8");
    }
    /**
     * 查询回单列表
     *
     * @return 回单列表信息
     */
    public static List<String> queryReceiptList(String accNo,LocalDate transDate) {
        List<String> result = new ArrayList<>(16);
        BankQueryReceiptListImpl bankQueryReceiptList = new BankQueryReceiptListImpl();

        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
        //起始位置从0开始，每次查询100个
        bankQueryReceiptList.setCurrentPage("0");
        bankQueryReceiptList.setLastPage(false);
        while (!bankQueryReceiptList.isLastPage()){
            BankReceiptResponseEB response = bankQueryReceiptList.doBiz(bankReceiptRequest);
            // A null response or null data adds nothing, but the offset below still advances.
            if (Objects.nonNull(response) && Objects.nonNull(response.getData())) {
                result.addAll((List<String>) response.getData());
            }
            // Next offset is the current one plus 100, for example "0" becomes 100.
            bankQueryReceiptList
                    .setCurrentPage(Integer.parseInt(bankQueryReceiptList.getCurrentPage())+100);
        }
        return result;
    }
}
