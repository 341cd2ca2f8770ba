/*
 * Maps a bank version code to the task status id used when an upload is retried. The only listed
 * version is "CMB_DC", which maps to COMPLETED (3). An empty version or any other version falls
 * back to CREATE (1).
 */
package kd.ebg.receipt.common.constant;

import java.util.Objects;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;

public enum UploadRetryByBankEnum {

    /**
     * The lookup reads the bankVersion string "CMB_DC", not the constant name.
     */
    CMD_DC(TaskStatusEnum.COMPLETED.getId(), "CMB_DC", new MultiLangEnumBridge("招行直连版", "UploadRetryByBankEnum_0", "ebg-receipt-common")),
    ;

    private int taskStatus;
    private String bankVersion;
    private MultiLangEnumBridge desc;

    UploadRetryByBankEnum(int taskStatus, String bankVersion, MultiLangEnumBridge desc) {
        this.taskStatus = taskStatus;
        this.bankVersion = bankVersion;
        this.desc = desc;
    }

    /**
     * The match is exact and case-sensitive, so "cmb_dc" finds no constant and returns 1.
     */
    public static int getTaskStatusByBank(String bankVersion){
        if(EBGStringUtils.isEmpty(bankVersion)){
            return TaskStatusEnum.CREATE.getId();
        }
        UploadRetryByBankEnum[] values = UploadRetryByBankEnum.values();
        for(UploadRetryByBankEnum value : values){
            if(Objects.equals(value.bankVersion, bankVersion)){
                return value.taskStatus;
            }
        }
        return TaskStatusEnum.CREATE.getId();
    }

}
