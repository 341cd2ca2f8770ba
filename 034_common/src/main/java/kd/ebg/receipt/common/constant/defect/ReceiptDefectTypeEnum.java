package kd.ebg.receipt.common.constant.defect;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * 回单缺失类型，编码存放在回单下载任务的 defect_type 上（空白表示没有缺失）。
 * NULL：当日没有交易流水；OTHER：其他原因。
 */
public enum ReceiptDefectTypeEnum {

    NULL(new MultiLangEnumBridge("无流水", "ReceiptDefectTypeEnum_0", "ebg-receipt-common"), "NULL"),
    OTHER(new MultiLangEnumBridge("其他", "ReceiptDefectTypeEnum_1", "ebg-receipt-common"), "OTHER");

    private MultiLangEnumBridge desc;
    private String code;

    ReceiptDefectTypeEnum(MultiLangEnumBridge desc, String code) {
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
