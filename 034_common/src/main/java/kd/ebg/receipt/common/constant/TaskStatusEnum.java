/*
 * Parent task states with ids 1 to 11. The blank lines group them: preprocessing (1–3), download,
 * retry and completeness check (4–8), and receipt code matching, finish and failure (9–11). Each
 * English code equals its constant name, and getCnName loads the localized label each time it is
 * called.
 */
package kd.ebg.receipt.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 父级任务状态
 */
public enum TaskStatusEnum {

    CREATE(1, new MultiLangEnumBridge("创建", "TaskStatusEnum_0", "ebg-receipt-common"), "CREATE"),
    PROCESSING(2, new MultiLangEnumBridge("预处理中", "TaskStatusEnum_1", "ebg-receipt-common"), "PROCESSING"),
    /**
     * UploadRetryByBankEnum uses the id of COMPLETED, 3, as its retry status.
     */
    COMPLETED(3, new MultiLangEnumBridge("预处理完成", "TaskStatusEnum_2", "ebg-receipt-common"), "COMPLETED"),

    DOWNLOADING(4, new MultiLangEnumBridge("下载中", "TaskStatusEnum_3", "ebg-receipt-common"), "DOWNLOADING"),
    DOWNLOADED(5, new MultiLangEnumBridge("下载完成", "TaskStatusEnum_4", "ebg-receipt-common"), "DOWNLOADED"),
    RETRYING(6, new MultiLangEnumBridge("失败待重试", "TaskStatusEnum_5", "ebg-receipt-common"), "RETRYING"),
    CHECKING(7, new MultiLangEnumBridge("完整度检查中", "TaskStatusEnum_6", "ebg-receipt-common"), "CHECKING"),
    CHECKED(8, new MultiLangEnumBridge("完整度检查完成", "TaskStatusEnum_7", "ebg-receipt-common"), "CHECKED"),

    MATCHING(9, new MultiLangEnumBridge("回单码匹配中", "TaskStatusEnum_8", "ebg-receipt-common"), "MATCHING"),
    FINISH(10, new MultiLangEnumBridge("完成", "TaskStatusEnum_9", "ebg-receipt-common"), "FINISH"),
    FAILED(11, new MultiLangEnumBridge("失败", "TaskStatusEnum_10", "ebg-receipt-common"), "FAILED"),
    ;
    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    TaskStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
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

    /**
     * Builds a new list on each call, sized to the number of constants and filled in declaration
     * order, giving [1, 2, …, 11].
     */
    public static List<Integer> getIDList(){
        List<Integer> result = new ArrayList<>(TaskStatusEnum.values().length);
        for (TaskStatusEnum status : TaskStatusEnum.values()) {
            result.add(status.id);
        }
        return result;
    }
}
