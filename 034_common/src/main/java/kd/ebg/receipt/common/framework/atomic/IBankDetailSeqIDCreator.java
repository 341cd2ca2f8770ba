/*
 * Declares a supplier of per-detail serial numbers within a batch, plus service description
 * getters.
 */
package kd.ebg.receipt.common.framework.atomic;

/**
 * 银行报文的  银行批次明细交易流水 生成器
 */
public interface IBankDetailSeqIDCreator extends IBankServiceDesc {

    String getBankDetailSeqID();
}
