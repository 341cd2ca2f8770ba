/*
 * Enumerates the handler kinds of the receipt pipeline, each pairing a lowercase key string with a
 * localizable description. CreateTaskHandler compares its own name against the CREATE and
 * TODAY_CREATE keys to choose between past-date and same-day task creation. The key strings must
 * therefore stay unique and match the names given to handlers.
 */
package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum HandlerType {
    CREATE("create", new MultiLangEnumBridge("创建回单任务处理", "HandlerType_0", "ebg-receipt-business")),
    TODAY_CREATE("today_create", new MultiLangEnumBridge("当日创建回单任务处理", "HandlerType_1", "ebg-receipt-business")),
    STATUS("status", new MultiLangEnumBridge("回单任务状态处理", "HandlerType_2", "ebg-receipt-business")),
    DOWNLOAD("download", new MultiLangEnumBridge("回单任务下载处理", "HandlerType_3", "ebg-receipt-business")),
    TODAY_DOWNLOAD("today_download", new MultiLangEnumBridge("当日回单任务下载处理", "HandlerType_4", "ebg-receipt-business")),
    INTEGRITY("integrity", new MultiLangEnumBridge("完整度处理", "HandlerType_5", "ebg-receipt-business")),
    MATCH("match", new MultiLangEnumBridge("回单匹配处理", "HandlerType_6", "ebg-receipt-business")),
    UPLOAD("upload", new MultiLangEnumBridge("回单文件上传处理", "HandlerType_7", "ebg-receipt-business")),
    RETRY("retry", new MultiLangEnumBridge("回单任务下载重试", "HandlerType_8", "ebg-receipt-business"));
    private String name;
    private MultiLangEnumBridge desc;

    HandlerType(String name, MultiLangEnumBridge desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }
}
