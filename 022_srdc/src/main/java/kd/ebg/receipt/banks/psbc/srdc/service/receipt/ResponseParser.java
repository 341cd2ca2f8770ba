/*
 * Fetches the bank's transaction details for one account on one date by building a detail request,
 * handing it to DetailImpl, and returning the details list from its response.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.receipt;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.receipt.banks.psbc.srdc.service.detail.DetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.framework.bank.info.BankHeader;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;

public class ResponseParser {

    /**
     * Only the account number is set on the header's account, and start and end dates are both
     * transDate, so the query covers that single day.
     */
    public static List<DetailInfo> getDetailList(String accNo, LocalDate transDate) {
        IDetail detail = new DetailImpl();
        BankDetailRequest request = new BankDetailRequest();
        BankHeader header = new BankHeader();
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(accNo);//银行账号
        header.setAcnt(acnt);
        request.setHeader(header);
        request.setStartDate(transDate);
        request.setEndDate(transDate );
        EBBankDetailResponse ebBankDetailResponse = detail.detail(request);
        List<DetailInfo> detailInfos = ebBankDetailResponse.getDetails();
        return detailInfos;
    }
}
