package kd.ebg.receipt.common.constant.balanceReconciliation;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * 余额对账结果：Y 相符，N 不符。编码即请求里的 balanceStatus 值。
 */
public enum BalanceReconciliationStatusEnum {

    Y(new MultiLangEnumBridge("相符", "BalanceReconciliationStatusEnum_0", "ebg-receipt-common"), "Y"),
    N(new MultiLangEnumBridge("不符", "BalanceReconciliationStatusEnum_1", "ebg-receipt-common"), "N");

    private MultiLangEnumBridge desc;
    private String code;

    BalanceReconciliationStatusEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }
}
