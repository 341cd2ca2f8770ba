/*
 * Enumerates the bank function codes that are sent as functionId and functionName in request
 * headers, covering login/logout and transaction-detail queries; each constant pairs a code with a
 * localized name.
 */
package kd.ebg.receipt.banks.nbcb.dc.services;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum EBBizType {
    LOGIN_OUT("L00100", new MultiLangEnumBridge("登录/签退", "EBBizType_0", "ebg-receipt-banks-nbcb-dc")),
    LOGIN("L00101", new MultiLangEnumBridge("登录","EBBizType_1", "ebg-receipt-banks-nbcb-dc")),
    LOGOUT("L00102", new MultiLangEnumBridge("签退","EBBizType_2", "ebg-receipt-banks-nbcb-dc")),
    DETAIL("Q00200", new MultiLangEnumBridge("交易明细","EBBizType_3", "ebg-receipt-banks-nbcb-dc")),
    CUR_DETAIL("Q00201", new MultiLangEnumBridge("当日明细","EBBizType_4", "ebg-receipt-banks-nbcb-dc")),
    HIS_DETAIL("Q00202", new MultiLangEnumBridge("历史明细","EBBizType_5", "ebg-receipt-banks-nbcb-dc"));

    /**
     * bizId is sent verbatim as functionId by NBCBEBankDataHelper.add.
     */
    private String bizId;
    private MultiLangEnumBridge bizName;

    EBBizType(String bizId, MultiLangEnumBridge bizName) {
        this.bizId = bizId;
        this.bizName = bizName;
    }

    public String getBizId() {
        return bizId;
    }

    /**
     * Resolves the localized text on every call, so the name follows the current language.
     */
    public String getBizName() {
        return bizName.loadKDString();
    }

    @Override
    public String toString() {
        return "[" + bizId + ", " + bizName + "]";
    }
}
