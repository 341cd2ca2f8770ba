/*
 * Maps balance-reconciliation feedback and statement queries between the service and bank models
 * through four convert overloads. The two request conversions build the bank header with
 * ReceiptConvert.buildBankHeader, take the account number from the request header and copy the
 * body field by field. The two response conversions put the bank result into a new response body
 * and set nothing else on the response. The request conversions read EBContext, so they must run
 * on a thread whose context has been resolved.
 */
package kd.ebg.receipt.business.receipt.utils;

import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryRequest;
import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequestBody;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationResponse;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationResponseBody;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequestBody;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationResponse;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationResponseBody;

/**
 * Converts the balance-reconciliation feedback and the statement query between the service layer
 * (EB request/response) and the bank layer. The account comes from the request header, which the
 * gateway fills from the body.
 */
public class BalanceReconciliationConvert {

    /**
     * Expects both a header and a body on the request, and every feedback value, balances
     * included, passes to the bank request unchanged.
     */
    public static BalanceReconciliationRequestEB convert(BalanceReconciliationRequest request) {
        BalanceReconciliationRequestEB requestEB = new BalanceReconciliationRequestEB();
        // The bank version, login, tenant and sequence numbers come from the thread's EBContext,
        // not from this request.
        requestEB.setHeader(ReceiptConvert.buildBankHeader(request));
        requestEB.setAccNo(request.getHeader().getAccNo());
        BalanceReconciliationRequestBody body = request.getBody();
        requestEB.setReconciliationNo(body.getReconciliationNo());
        requestEB.setReconciliationYearMonth(body.getReconciliationYearMonth());
        requestEB.setBalanceStatus(body.getBalanceStatus());
        requestEB.setBalance(body.getBalance());
        requestEB.setDifferenceBalance(body.getDifferenceBalance());
        requestEB.setAdjustCause(body.getAdjustCause());
        return requestEB;
    }

    /**
     * Only the body is built, and the response header stays unset here. The status and the bank's
     * own code and message are copied as returned.
     */
    public static BalanceReconciliationResponse convert(BalanceReconciliationResponseEB responseEB) {
        BalanceReconciliationResponse response = new BalanceReconciliationResponse();
        BalanceReconciliationResponseBody body = new BalanceReconciliationResponseBody();
        body.setStatus(responseEB.getStatus());
        body.setReconciliationNo(responseEB.getReconciliationNo());
        body.setReconciliationYearMonth(responseEB.getReconciliationYearMonth());
        body.setBankResponseCode(responseEB.getBankResponseCode());
        body.setBankResponseMsg(responseEB.getBankResponseMsg());
        response.setBody(body);
        return response;
    }

    /**
     * The dates (yyyyMMdd) may be left empty to leave that side of the range open.
     */
    public static BalanceReconciliationQueryRequest convert(QueryBalanceReconciliationRequest request) {
        // Handles the header and account the same way as the feedback request.
        BalanceReconciliationQueryRequest queryRequest = new BalanceReconciliationQueryRequest();
        queryRequest.setHeader(ReceiptConvert.buildBankHeader(request));
        queryRequest.setAccNo(request.getHeader().getAccNo());
        QueryBalanceReconciliationRequestBody body = request.getBody();
        // An empty start or end date gives null through ReceiptConvert.parseDate. Text not in
        // yyyyMMdd form, such as one with dashes, makes LocalDate.parse throw
        // DateTimeParseException, which is not caught here.
        queryRequest.setStartDate(ReceiptConvert.parseDate(body.getStartDate()));
        queryRequest.setEndDate(ReceiptConvert.parseDate(body.getEndDate()));
        // The reconciliation number is passed as given, null included.
        queryRequest.setReconciliationNo(body.getReconciliationNo());
        return queryRequest;
    }

    public static QueryBalanceReconciliationResponse convert(BalanceReconciliationQueryResponseEB responseEB) {
        QueryBalanceReconciliationResponse response = new QueryBalanceReconciliationResponse();
        QueryBalanceReconciliationResponseBody body = new QueryBalanceReconciliationResponseBody();
        // The statement details are handed over from the bank response as returned.
        body.setDetails(responseEB.getDetails());
        response.setBody(body);
        return response;
    }
}
