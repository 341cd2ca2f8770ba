/*
 * Bank detail query service whose detail method forwards the request unchanged to doBiz, so all
 * query behaviour comes from the implementing class's doBiz.
 */
package kd.ebg.receipt.business.detail.atomic;

import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.atomic.IBankServiceDesc;

public interface IDetail extends IBankService<BankDetailRequest, EBBankDetailResponse, BankDetailRequest>, IBankServiceDesc {

    default EBBankDetailResponse detail(BankDetailRequest detailRequest) {
        return this.doBiz(detailRequest);
    }
}
