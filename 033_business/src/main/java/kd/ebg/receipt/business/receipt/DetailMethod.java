/*
 * Answers a client detail query. It builds a BankDetailRequest from the client request, finds the
 * bank version's IDetail through BankBundleManager and runs it while holding the FEP lock. It then
 * copies the returned details into a DetailResponse. The lock release and the reset of the MDC
 * business type happen in finally, whether the bank call succeeds or fails.
 */
package kd.ebg.receipt.business.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.receipt.utils.AccessUtils;
import kd.ebg.receipt.business.receipt.utils.ReceiptConvert;
import kd.ebg.receipt.common.entity.biz.detail.DetailRequest;
import kd.ebg.receipt.common.entity.biz.detail.DetailRequestBody;
import kd.ebg.receipt.common.entity.biz.detail.DetailResponse;
import kd.ebg.receipt.common.entity.biz.detail.DetailResponseBody;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.FEPAccessUtil;

import org.slf4j.MDC;

/**
 * Transaction-detail query (handler "detail"): asks the bank version's registered IDetail for the account (request
 * header) and the dates (body, yyyyMMdd), holding the FEP lock of the bank version as every bank query does.
 */
public class DetailMethod implements EBServiceMethod<DetailRequest, DetailResponse> {

    @Override
    public DetailResponse executeClientRequest(DetailRequest request, EBContext ctx) {
        AccessUtils.checkQueryAllowed(ctx);
        BankDetailRequest detailRequest = new BankDetailRequest();
        detailRequest.setHeader(ReceiptConvert.buildBankHeader(request));
        DetailRequestBody body = request.getBody();
        // Dates use the compact yyyyMMdd form; a malformed date throws DateTimeParseException
        // here, before the lock is taken and outside the wrapping catch.
        detailRequest.setStartDate(LocalDate.parse(body.getStartDate(), DateTimeFormatter.BASIC_ISO_DATE));
        detailRequest.setEndDate(LocalDate.parse(body.getEndDate(), DateTimeFormatter.BASIC_ISO_DATE));
        EBBankDetailResponse responseEB;
        EBContext.initParameter();
        FEPAccess access = null;
        try {
            IDetail detailImpl = BankBundleManager.getInstance().getImpl(ctx.getBankVersionID(), IDetail.class, detailRequest);
            MDC.put("bussiness_type", "bussiness_bank");
            access = FEPAccessUtil.access(ctx.getBankVersionID(), ctx.getBankVersionID());
            // The query permission is checked a second time once the lock is held; if this check
            // throws, finally still releases the lock.
            AccessUtils.checkQueryAllowed(ctx);
            responseEB = detailImpl.detail(detailRequest);
        } catch (Exception e) {
            // Every failure inside the try, including the lookup and the locking, is rethrown as
            // the service exception built by EBExceiptionUtil.
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            // access is still null when the lookup or the locking failed, and it is passed to
            // release as it is.
            FEPAccessUtil.release(access);
            // The logging context goes back to the process type after the bank call.
            MDC.put("bussiness_type", "bussiness_process");
        }
        DetailResponseBody responseBody = new DetailResponseBody();
        // Only the details are copied; the paging fields of the bank response do not reach the
        // client.
        responseBody.setDetails(responseEB.getDetails());
        DetailResponse response = new DetailResponse();
        response.setBody(responseBody);
        return response;
    }

    public boolean needCheckAccNo() {
        return true;
    }

    public String bizName() {
        return "detail";
    }
}
