package kd.ebg.receipt.common.front.api.boot.utils;

import kd.ebg.receipt.common.entity.api.EBBaseRequest;
import kd.ebg.receipt.common.entity.api.EBServiceRequest;
import kd.ebg.receipt.common.entity.api.EBServiceResponse;

/**
 * The text that is signed and verified: the message fields as {@code name=value} pairs joined by
 * '&amp;', in a fixed order, a missing value written as empty. The signature itself (signData) is
 * never part of it.
 * <ul>
 * <li>request: customerID, [bizType, timestamp of a service request], version, token,
 * encryptAlgorithm, encryptKey, signAlgorithm, data;</li>
 * <li>response: responseCode, responseMsg, version, encryptKey, data.</li>
 * </ul>
 */
public class PlainTextUtil {

    public static String getPlainText(EBBaseRequest request) {
        StringBuilder text = new StringBuilder();
        append(text, "customerID", request.getCustomerID());
        // The signing side must build the same names in the same order. Any change here changes
        // the text and makes verification fail.
        appendRequestFields(text, request);
        return text.toString();
    }

    public static String getPlainText(EBServiceRequest request) {
        StringBuilder text = new StringBuilder();
        append(text, "customerID", request.getCustomerID());
        append(text, "bizType", request.getBizType());
        // The timestamp goes through String.valueOf, not through append's rule that writes null as
        // empty.
        append(text, "timestamp", String.valueOf(request.getTimestamp()));
        appendRequestFields(text, request);
        return text.toString();
    }

    public static String getPlainText(EBServiceResponse response) {
        StringBuilder text = new StringBuilder();
        // The response has no token and no algorithm fields, only these five.
        append(text, "responseCode", response.getResponseCode());
        append(text, "responseMsg", response.getResponseMsg());
        append(text, "version", response.getVersion());
        append(text, "encryptKey", response.getEncryptKey());
        append(text, "data", response.getData());
        return text.toString();
    }

    private static void appendRequestFields(StringBuilder text, EBBaseRequest request) {
        append(text, "version", request.getVersion());
        append(text, "token", request.getToken());
        append(text, "encryptAlgorithm", request.getEncryptAlgorithm());
        append(text, "encryptKey", request.getEncryptKey());
        append(text, "signAlgorithm", request.getSignAlgorithm());
        append(text, "data", request.getData());
    }

    private static void append(StringBuilder text, String name, String value) {
        // '&' is added only before the second and later pairs, so the text never starts with it.
        if (text.length() > 0) {
            text.append('&');
        }
        // Null and empty are written the same way. For example, customerID "A" and a null version
        // give "customerID=A&version=".
        text.append(name).append('=').append(value == null ? "" : value);
    }
}
