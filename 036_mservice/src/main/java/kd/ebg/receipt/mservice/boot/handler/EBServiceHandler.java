/*
 * Holds, for one configured operation, its name, the service method instance, and the request and
 * response classes. The constructor is package-private, so it can only be built from this package,
 * where the container creates one per configuration entry.
 */
package kd.ebg.receipt.mservice.boot.handler;

import kd.ebg.receipt.common.entity.EBRequest;
import kd.ebg.receipt.common.entity.EBResponse;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class EBServiceHandler<REQ extends EBRequest, RSP extends EBResponse> {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(EBServiceHandler.class);
    private final Class<REQ> requestClass;
    private final Class<RSP> responseClass;
    /**
     * The container gives this field a different instance of the method class from the one it
     * passes to the matching enhanced handler.
     */
    private final EBServiceMethod<REQ, RSP> serviceMethod;
    private final String method;// 服务方法
    private static final String BIZ_NAME_KEY = "bizName";
    private static final String BIZ_SEQ_KEY = "bizSeqID";

    EBServiceHandler(String method,
                     EBServiceMethod<REQ, RSP> serviceMethod,
                     Class<REQ> requestClass, Class<RSP> responseClass) {
        this.method = method;
        this.serviceMethod = serviceMethod;
        this.requestClass = requestClass;
        this.responseClass = responseClass;
    }

}
