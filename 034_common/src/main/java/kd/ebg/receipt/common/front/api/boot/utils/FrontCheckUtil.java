package kd.ebg.receipt.common.front.api.boot.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.entity.api.EBServiceRequest;
import kd.ebg.receipt.common.exception.EBSecurityException;

/**
 * Basic checks of a service request before it is decrypted and verified.
 */
public class FrontCheckUtil {

    /**
     * The customer, the business type and the data must be present.
     */
    public static void checkRequest(EBServiceRequest request) {
        // The fields are checked in this order, and the first blank one names itself in the
        // exception.
        checkNotBlank(request.getCustomerID(), "customerID");
        checkNotBlank(request.getBizType(), "bizType");
        checkNotBlank(request.getData(), "data");
    }

    /**
     * The request time may be at most timeTolerate ms ahead of the server clock and at most
     * timeLimit ms behind it.
     */
    public static boolean checkTimeLimited(EBServiceRequest request, long timeLimit, long timeTolerate) {
        // A positive gap means the request is older than the server clock, and a negative gap
        // means it is ahead of it.
        long gap = System.currentTimeMillis() - request.getTimestamp();
        // Both bounds are inclusive. With timeLimit 300000 and timeTolerate 5000, a request is
        // accepted from 5 s ahead of the clock to 5 min behind it.
        return gap >= -timeTolerate && gap <= timeLimit;
    }

    private static void checkNotBlank(String value, String name) {
        // This resolves to the same-package StringUtils, which delegates to core isBlank.
        if (StringUtils.isBlank(value)) {
            throw new EBSecurityException(String.format(ResManager.loadKDString("请求参数%s为空",
                    "FrontCheckUtil_0", "ebg-receipt-common"), name));
        }
    }
}
