/*
 * EBConfigBuilder.buildConfig(Class) matches this exact class and reads its keys from
 * BusinessPropertyConfig instead of a bank login; an unset or non-numeric create_task_period stays
 * 0.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/**
 * 租户级回单业务参数（不属于某个银行登录）。
 * createTaskPeriod：自动创建回单任务天数；isPrintReceiptLogger 为 "false" 时不写日志表。
 */
public class ReceiptSystemProperties {

    @EBConfigMark(name = "create_task_period")
    private int createTaskPeriod;
    @EBConfigMark(name = "isPrintReceiptLogger")
    private String isPrintReceiptLogger;

    public int getCreateTaskPeriod() {
        return createTaskPeriod;
    }

    public String getIsPrintReceiptLogger() {
        return isPrintReceiptLogger;
    }

}
