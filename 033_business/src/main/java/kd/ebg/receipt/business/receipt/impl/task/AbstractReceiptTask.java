package kd.ebg.receipt.business.receipt.impl.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.AttachServiceUtil;

/**
 * Base of the tasks the schedule handlers hand to the thread pools. A task runs in a pool thread,
 * which carries the submitter's RequestContext but no EBContext, so every task sets up its own
 * EBContext for the bank, bank login and tenant of its request and removes it when done.
 */
public abstract class AbstractReceiptTask extends TaskActuator {

    protected EBGLogger logger = EBGLogger.getInstance().getLogger(getClass());

    /**
     * Longest failure reason kept on a task (the status handler cuts the same way).
     */
    private static final int MAX_MSG_LENGTH = 190;

    public AbstractReceiptTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    protected String getCustomId() {
        // The request's tenant wins. The thread's RequestContext tenant is used only when the
        // request has none or an empty one.
        String customId = receiptHandlerRequest.getCustomId();
        if (EBGStringUtils.isEmpty(customId)) {
            customId = RequestContext.get().getTenantId();
        }
        return customId;
    }

    /**
     * The bank login named by the request, or the task's own when the request names none.
     */
    protected String getBankLoginId(String taskBankLoginId) {
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        return EBGStringUtils.isEmpty(bankLoginId) ? taskBankLoginId : bankLoginId;
    }

    /**
     * Binds a fresh EBContext for the bank version and bank login to this thread and loads the
     * bank login's parameters, as the bank code reads them from the context.
     */
    protected void initContext(String bankVersionId, String bankLoginId, String bizName) {
        // A new context is built on every call and replaces whatever the thread already holds.
        EBContext.setContext(EBContext.builder()
                .customID(getCustomId())
                .bankVersionID(bankVersionId)
                .bankLoginID(bankLoginId)
                .bizName(bizName)
                .loggerBatchNo(receiptHandlerRequest.getBatchSeqId())
                .logBizSeqID(Sequence.genSequence())
                .logRequestSeqID(Sequence.genSequence())
                .build());
        EBContext.initParameter(bankVersionId, bankLoginId);
        // The MDC is filled from the context just built, so this must come after setContext.
        MDCUtil.initMDC(EBContext.getContext());
    }

    protected void destroyContext() {
        MDCUtil.clearBankMDC();
        MDCUtil.clearBussinessMDC();
        EBContext.destroy();
    }

    /**
     * The failure reason as stored on a task: the message (or the exception's class when it has
     * none), cut to 190 characters plus "...".
     */
    protected static String getFailMsg(Throwable e) {
        String msg = e.getMessage();
        if (EBGStringUtils.isEmpty(msg)) {
            msg = e.getClass().getName();
        }
        // Example: a 500-character message becomes its first 190 characters plus "...", 193 in
        // all. A message of exactly 190 characters is kept whole.
        if (msg.length() > MAX_MSG_LENGTH) {
            msg = msg.substring(0, MAX_MSG_LENGTH) + "...";
        }
        return msg;
    }

    /**
     * Uploads a downloaded file by the tenant's receipt file upload way and returns where the file
     * service keeps it. Only the platform file service is available here.
     */
    protected String uploadFile(File file, String path) {
        String uploadWay = BusinessPropertyConfig.getCurrentValue(BusinessPropertyConfig.receiptFileUploadWay.getKey());
        // Only the Kingdee cloud setting is refused. Any other value, unset included, goes to the
        // platform file service.
        if (Objects.equals(uploadWay, PropertiesOptions.UPLOAD_WAY_KINGDEE_CLOUD.loadKDString())) {
            throw new ReceiptException(String.format(ResManager.loadKDString("不支持的回单文件上传方式：%s", "AbstractReceiptTask_0",
                    "ebg-receipt-business", new Object[0]), uploadWay));
        }
        // isFile is false for both missing paths and directories, and both are reported as a
        // missing file.
        if (!file.isFile()) {
            throw new ReceiptException(String.format(ResManager.loadKDString("文件[%s]不存在", "AbstractReceiptTask_1",
                    "ebg-receipt-business", new Object[0]), file.getPath()));
        }
        // The stream is closed even when the upload throws. I/O errors surface as
        // ReceiptException.
        try (InputStream in = new FileInputStream(file)) {
            return AttachServiceUtil.uploadFile(path, in);
        } catch (IOException e) {
            throw new ReceiptException(e);
        }
    }
}
