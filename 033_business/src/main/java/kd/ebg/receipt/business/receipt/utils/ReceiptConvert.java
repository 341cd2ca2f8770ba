package kd.ebg.receipt.business.receipt.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.EBRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequestBody;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponseBody;
import kd.ebg.receipt.common.framework.bank.info.BankHeader;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Converts the receipt query between the service layer (EB request/response) and the bank layer.
 */
public class ReceiptConvert {

    /**
     * The account comes from the request header, the dates (yyyyMMdd) from the body.
     */
    public static ReceiptRequest convert(QueryReceiptRequest request) {
        // Needs the EBContext of this thread for the header.
        ReceiptRequest receiptRequest = new ReceiptRequest();
        receiptRequest.setHeader(buildBankHeader(request));
        receiptRequest.setAccNo(request.getHeader().getAccNo());
        QueryReceiptRequestBody body = request.getBody();
        receiptRequest.setStartDate(parseDate(body.getStartDate()));
        receiptRequest.setEndDate(parseDate(body.getEndDate()));
        return receiptRequest;
    }

    /**
     * Bank-layer extData goes to the top level of the response, not into the body.
     */
    public static QueryReceiptResponse convert(ReceiptResponseEB responseEB) {
        QueryReceiptResponse response = new QueryReceiptResponse();
        QueryReceiptResponseBody body = new QueryReceiptResponseBody();
        body.setCompleteFlag(responseEB.getCompleteFlag());
        body.setReceiptInfos(responseEB.getReceiptInfos());
        response.setBody(body);
        response.setExtData(responseEB.getExtData());
        return response;
    }

    /**
     * Bank-layer header of a service request: the bank version, bank login, tenant and sequence
     * numbers resolved into the context, the client from the request header, and the account
     * (from the context, or looked up by the header's account number when the request named a
     * bank login instead).
     */
    public static BankHeader buildBankHeader(EBRequest request) {
        EBContext ctx = EBContext.getContext();
        EBHeader header = request.getHeader();
        BankHeader bankHeader = new BankHeader();
        bankHeader.setClientName(header.getClientName());
        bankHeader.setClientVersion(header.getClientVersion());
        bankHeader.setBizType(header.getBizType());
        bankHeader.setSubBizType(header.getSubBizType());
        bankHeader.setBankCurrency(header.getCurrency());
        // extData is taken from the request's top level, not from its header.
        bankHeader.setExtData(request.getExtData());
        bankHeader.setBankVersionID(ctx.getBankVersionID());
        bankHeader.setBankLoginID(ctx.getBankLoginID());
        bankHeader.setCustomerID(ctx.getCustomID());
        bankHeader.setBizSeqID(ctx.getBizSeqID());
        bankHeader.setRequestSeqID(ctx.getRequestSeqID());
        bankHeader.setLogBizSeqID(ctx.getLogBizSeqID());
        bankHeader.setLogRequestSeqID(ctx.getLogRequestSeqID());
        // The context's account wins. The lookup runs only when the context has none and the
        // header names an account, and it is limited to the tenant. If nothing is found, the
        // account stays null.
        BankAcnt acnt = ctx.getBankAcnt();
        if (acnt == null && EBGStringUtils.isNotEmpty(header.getAccNo())) {
            acnt = SpringContextUtil.getBean(BankAcntRepository.class).findByAccNoAndCustomID(header.getAccNo(), ctx.getCustomID());
        }
        bankHeader.setAcnt(acnt);
        return bankHeader;
    }

    /**
     * yyyyMMdd; an empty value gives null.
     */
    static LocalDate parseDate(String date) {
        // Null or empty gives null. Otherwise the value must be eight digits yyyyMMdd;
        // BASIC_ISO_DATE also accepts a trailing offset such as "+0800" and LocalDate drops it.
        if (EBGStringUtils.isEmpty(date)) {
            return null;
        }
        return LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
    }
}
