/*
 * Lists the monitoring handler kinds, each pairing a key string ending in "_monitor" with a
 * localizable description; only the key is exposed, through getName.
 */
package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum MonitorHandlerType {
    CONNECT("connect_monitor", new MultiLangEnumBridge("连接监控", "MonitorHandlerType_0", "ebg-receipt-business")),
    RECEIPT_DELETION_REPORT("receipt_deletion_report_monitor", new MultiLangEnumBridge("回单缺失报表监控", "MonitorHandlerType_1", "ebg-receipt-business")),
    ;

    private String name;
    private MultiLangEnumBridge desc;

    MonitorHandlerType(String name, MultiLangEnumBridge desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }
}
