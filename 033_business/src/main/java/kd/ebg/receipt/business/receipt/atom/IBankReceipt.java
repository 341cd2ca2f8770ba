package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.atomic.IBankService;

/**
 * One bank message exchange used by the receipt steps: the bank's fetch-list and download classes
 * call it directly with a BankReceiptRequest.
 */
public interface IBankReceipt extends IBankService<BankReceiptRequest, BankReceiptResponseEB, BankReceiptRequest> {
}
