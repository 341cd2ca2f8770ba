/*
 * Bank service contract whose hisDetail entry point forwards straight to doBiz, so the
 * implementation alone decides what is sent and how the reply is parsed.
 */
package kd.ebg.receipt.business.detail.atomic;

import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.atomic.IBankServiceDesc;

public interface IHisDetail extends IBankService<BankDetailRequest, EBBankDetailResponse, BankDetailRequest>, IBankServiceDesc {
    default EBBankDetailResponse hisDetail(BankDetailRequest detailRequest) {
        return this.doBiz(detailRequest);
    }
}
