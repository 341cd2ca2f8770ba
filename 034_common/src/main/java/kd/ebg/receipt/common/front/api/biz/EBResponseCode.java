/*
 * A fixed set of outcomes returned to callers, where each constant pairs a code string with a
 * MultiLangEnumBridge message.
 */
package kd.ebg.receipt.common.front.api.biz;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.exception.EBBaseException;

/**
 * 银企网关返回给调用方的响应码和响应信息。
 * BASE_ERROR uses the same code as EBBaseException.ERROR_CODE.
 */
public enum EBResponseCode {

    BIZ_SUCCESS("biz_success", new MultiLangEnumBridge("业务处理成功", "EBResponseCode_0", "ebg-receipt-common")),

    BIZ_ERROR("biz_error", new MultiLangEnumBridge("业务处理异常", "EBResponseCode_1", "ebg-receipt-common")),

    /**
     * Takes its code from EBBaseException.ERROR_CODE, so changing that constant changes this
     * response code too.
     */
    BASE_ERROR(EBBaseException.ERROR_CODE, new MultiLangEnumBridge("业务预检查异常", "EBResponseCode_2", "ebg-receipt-common")),

    DUBBO_ERROR("dubbo_error", new MultiLangEnumBridge("服务调用异常", "EBResponseCode_3", "ebg-receipt-common")),

    SECURITY_ERROR("security_error", new MultiLangEnumBridge("安全校验异常", "EBResponseCode_4", "ebg-receipt-common"));

    private String responseCode;
    private MultiLangEnumBridge responseMessage;

    EBResponseCode(String responseCode, MultiLangEnumBridge responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public String getResponseCode() {
        return responseCode;
    }

    /**
     * The text is loaded through loadKDString on every call rather than stored, so each call
     * fetches it anew.
     */
    public String getResponseMessage() {
        return responseMessage.loadKDString();
    }
}
