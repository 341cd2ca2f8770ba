/*
 * Upload states of a task, with ids 1 to 4. Going by the labels, these are: none uploaded, some
 * uploaded, all uploaded and all failed. Each has a localized name and an English code.
 */
package kd.ebg.receipt.common.constant;

public enum UploadTaskStatusEnum {

    UN_UPLOAD(1, new MultiLangEnumBridge("未上传", "UploadTaskStatusEnum_0", "ebg-receipt-common"), "SATRT"),

    /**
     * The English code "UPLOADING" goes with the label for partial upload, not with an upload that
     * is still running.
     */
    UPLOAD_PROCESSING(2, new MultiLangEnumBridge("部分上传", "UploadTaskStatusEnum_1", "ebg-receipt-common"), "UPLOADING"),

    UPLOAD_SUCCESS(3, new MultiLangEnumBridge("全部上传", "UploadTaskStatusEnum_2", "ebg-receipt-common"), "SUCCESS"),

    UPLOAD_FAIL(4, new MultiLangEnumBridge("全部失败", "UploadTaskStatusEnum_3", "ebg-receipt-common"), "FAIL"),

    ;

    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    UploadTaskStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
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
