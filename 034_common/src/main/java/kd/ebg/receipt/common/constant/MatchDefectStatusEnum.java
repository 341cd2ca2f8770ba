package kd.ebg.receipt.common.constant;

/**
 * 回单匹配是否缺失：DownloadListDetail.match_is_defect 存放的编码，默认 NO。
 */
public enum MatchDefectStatusEnum {

    NO(new MultiLangEnumBridge("否", "MatchDefectStatusEnum_0", "ebg-receipt-common"), "0"),
    YES(new MultiLangEnumBridge("是", "MatchDefectStatusEnum_1", "ebg-receipt-common"), "1");

    private MultiLangEnumBridge desc;
    private String code;

    MatchDefectStatusEnum(MultiLangEnumBridge desc, String code) {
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
