/*
 * Turns a detail request into the bank's request string, and a response string back into details,
 * as HisDetailImpl does for each page.
 */
package kd.ebg.receipt.business.detail.atomic;

import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;

/**
 * 明细报文的组装与解析
 */
public interface IDetailTransfer {

    String pack(BankDetailRequest request);

    EBBankDetailResponse parse(BankDetailRequest request, String responseStr);
}
