/*
 * Declares a supplier of batch transaction serial numbers that also describes itself as a bank
 * service.
 */
package kd.ebg.receipt.common.framework.atomic;

/**
 * 银行报文的 银行批次交易流水 生成器
 */
public interface IBankBatchSeqIDCreator extends IBankServiceDesc {

    String getBankBatchSeqID();
}
