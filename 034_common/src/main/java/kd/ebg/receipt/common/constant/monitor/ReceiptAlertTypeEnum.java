/*
 * Alert channel constants, mobile and email, whose descriptions come from PropertiesOptions.
 * Unlike ConnectMonitorStatusEnum, getDesc returns the MultiLangEnumBridge itself, so callers call
 * loadKDString to get text. The setters mutate the shared constants for the whole JVM.
 */
package kd.ebg.receipt.common.constant.monitor;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;

public enum ReceiptAlertTypeEnum {

    MOBILE(PropertiesOptions.MOBILE_DESC, "mobile"),
    EMAIL(PropertiesOptions.EMAIL_DESC, "email");

    private MultiLangEnumBridge desc;
    private String code;

    ReceiptAlertTypeEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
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
