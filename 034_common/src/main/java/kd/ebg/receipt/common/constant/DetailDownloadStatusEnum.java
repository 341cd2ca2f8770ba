/*
 * Download states of transaction details, with ids 1 to 3, a localized name and an English code.
 * getCnName loads the localized text through loadKDString each time it is called.
 */
package kd.ebg.receipt.common.constant;

public enum DetailDownloadStatusEnum {

    /**
     * The English code "SATRT" matches the spelling used by the other status enums.
     */
    UN_DOWNLOAD(1, new MultiLangEnumBridge("未下载", "DetailDownloadStatusEnum_0", "ebg-receipt-common"), "SATRT"),

    DOWNLOAD_FAIL(2, new MultiLangEnumBridge("下载失败", "DetailDownloadStatusEnum_1", "ebg-receipt-common"), "FAIL"),

    DOWNLOAD_SUCCESS(3, new MultiLangEnumBridge("下载完成", "DetailDownloadStatusEnum_2", "ebg-receipt-common"), "SUCCESS"),
    ;
    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    DetailDownloadStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;
    }

    public int getId() {
        return id;
    }

    public String getCnName() {
        return cnName.loadKDString();
    }

    public String getEnName() {
        return enName;
    }
}
