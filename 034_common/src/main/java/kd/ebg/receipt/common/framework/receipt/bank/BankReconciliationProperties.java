/*
 * Filled by EBConfigBuilder; the mark default "true" applies whenever the login holds no value and
 * no read-only plugin value applies.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/**
 * 银行登录的对账配置：isMonthReconciliation 为 "true" 时按月对账。
 */
public class BankReconciliationProperties {

    @EBConfigMark(name = "isMonthReconciliation", defaultValue = "true")
    private String isMonthReconciliation;

    public String getIsMonthReconciliation() {
        return isMonthReconciliation;
    }

}
