/*
 * Lists the statement reconciliation handler kinds, mirroring the receipt steps of create, status,
 * download and upload. Each key carries a "_reconciliation" suffix so it differs from the
 * HandlerType key of the same step, and getName exposes that key.
 */
package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum ReconciliationHandlerType {
    CREATE("create_reconciliation", new MultiLangEnumBridge("创建对账单任务处理", "ReconciliationHandlerType_0", "ebg-receipt-business")),
    STATUS("status_reconciliation", new MultiLangEnumBridge("对账单任务状态处理", "ReconciliationHandlerType_1", "ebg-receipt-business")),
    DOWNLOAD("download_reconciliation", new MultiLangEnumBridge("对账单任务下载处理", "ReconciliationHandlerType_2", "ebg-receipt-business")),
    UPLOAD("upload_reconciliation", new MultiLangEnumBridge("对账单上传处理", "ReconciliationHandlerType_3", "ebg-receipt-business"));

    private String name;
    private MultiLangEnumBridge desc;

    ReconciliationHandlerType(String name, MultiLangEnumBridge desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }
}
