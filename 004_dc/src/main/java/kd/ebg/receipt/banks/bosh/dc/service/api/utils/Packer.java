/*
 * Joins a session id, an operation name and request data into one query-style parameter string.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import java.time.format.DateTimeFormatter;

public class Packer {

    private static final DateTimeFormatter dateTimePattern = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 拼装业务请求参数串
     */
    public static String getCommonBizReqData(String dse_sessionId, String opName, String reqData) {
        // Gives dse_sessionId=S&opName=O&reqData=R with each value appended as given; nothing is
        // encoded here.
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("dse_sessionId").append("=").append(dse_sessionId).append("&").append("opName").append("=").append(opName).append("&")
                .append("reqData").append("=").append(reqData);
        return localStringBuilder.toString();
    }
}
