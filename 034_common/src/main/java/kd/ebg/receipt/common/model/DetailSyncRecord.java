package kd.ebg.receipt.common.model;

/**
 * 交易明细同步记录。
 */
public class DetailSyncRecord {
}
