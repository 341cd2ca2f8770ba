/*
 * Upload states of a single receipt, with ids 0 to 3. Each has a localized name, which
 * loadKDString loads each time getCnName is called, and an English code.
 */
package kd.ebg.receipt.common.constant;

public enum UploadStatusEnum {

    /**
     * Ids start at 0 here but at 1 in UploadTaskStatusEnum, so success is 2 in this enum and 3 in
     * that one.
     */
    UN_UPLOAD(0, new MultiLangEnumBridge("未上传", "UploadStatusEnum_0", "ebg-receipt-common"), "SATRT"),

    UPLOAD_PROCESSING(1, new MultiLangEnumBridge("上传中", "UploadStatusEnum_1", "ebg-receipt-common"), "UPLOADING"),

    UPLOAD_SUCCESS(2, new MultiLangEnumBridge("上传完成", "UploadStatusEnum_2", "ebg-receipt-common"), "SUCCESS"),

    UPLOAD_FAIL(3, new MultiLangEnumBridge("上传失败", "UploadStatusEnum_3", "ebg-receipt-common"), "FAIL"),

    ;

    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    UploadStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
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
