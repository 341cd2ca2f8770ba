/*
 * Obtains the access for a bank login through DistributedAccessManager, locks it before returning
 * it, and releases it when asked.
 */
package kd.ebg.receipt.common.framework.lock;

import java.util.Objects;

import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FEPAccessUtil {

    private static final Logger logger = LoggerFactory.getLogger(FEPAccessUtil.class);
    private static final String BASE_TIME = "2099-01-01 00:00:00.000";

    public static FEPAccess access(String bankVersionId, String bankLoginId) {
        // Marks the context as an inner request when no type is set, before the custom ID is read.
        if(StringUtils.isEmpty(EBContext.getContext().getType())){
            EBContext.getContext().setRequestInner();
        }
        String customId = EBContext.getContext().getCustomID();
        FEPAccess access = SpringContextUtil.getBean(DistributedAccessManager.class).getAccess(customId, bankVersionId, bankLoginId);
        // Blocks until a lease is held; the caller must pass the result to release on the same
        // thread.
        access.lock();
        return access;
    }


    public static void release(FEPAccess access) {
        if (Objects.nonNull(access)) {
            access.release();
        }
    }
}
