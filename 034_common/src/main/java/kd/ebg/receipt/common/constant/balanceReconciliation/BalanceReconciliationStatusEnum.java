/*
 * Each constant's code equals its own name, so getCode() and name() give the same string.
 */
package kd.ebg.receipt.common.constant.balanceReconciliation;

/**
 * 余额对账结果：Y 相符，N 不符。编码即请求里的 balanceStatus 值。
 */
public enum BalanceReconciliationStatusEnum {

    Y("Y"),
    N("N");

    private String code;

    BalanceReconciliationStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
