/*
 * Two connection-check outcomes, each pairing a code string with a multi-language description that
 * getDesc resolves through loadKDString on every call. The setters change the shared enum constant
 * itself, so a change is seen by every user in the JVM.
 */
package kd.ebg.receipt.common.constant.monitor;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum ConnectMonitorStatusEnum {

    SUCCESS(new MultiLangEnumBridge("连接正常","ConnectMonitorStatusEnum_0","ebg-receipt-common"),"SUCCESS"),
    FAIL(new MultiLangEnumBridge("连接异常","ConnectMonitorStatusEnum_1","ebg-receipt-common"),"FAIL");
    private MultiLangEnumBridge desc;
    private String code;

    ConnectMonitorStatusEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public void setDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
