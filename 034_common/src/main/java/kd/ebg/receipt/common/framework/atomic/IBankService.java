/*
 * Combines a match test on M and describing getters with doBiz, which turns a typed bank request
 * into a typed response.
 */
package kd.ebg.receipt.common.framework.atomic;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;
import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;

public interface IBankService<T extends BankRequest, F extends EBBankResponse, M> extends IMatch<M>, IBankServiceDesc {

    F doBiz(T t);
}
