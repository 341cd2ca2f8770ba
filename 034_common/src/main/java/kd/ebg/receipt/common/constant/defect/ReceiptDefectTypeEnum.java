/*
 * Codes equal the constant names. No constant stands for "no defect"; that case is an empty
 * string, which matches neither code.
 */
package kd.ebg.receipt.common.constant.defect;

/**
 * 回单缺失类型，编码存放在回单下载任务的 defect_type 上（空白表示没有缺失）。
 * NULL：当日没有交易流水；OTHER：其他原因。
 */
public enum ReceiptDefectTypeEnum {

    NULL("NULL"),
    OTHER("OTHER");

    private String code;

    ReceiptDefectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
