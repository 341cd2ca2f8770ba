/*
 * Builds and sends a daily alert about missing receipts for yesterday. preJob gets the bank
 * version and task services and sets a log context. subProcess goes through the tenant's enabled
 * banks and reads each bank's tasks for yesterday's transaction date. It keeps one formatted line
 * for each FAILED or RETRYING task whose defect type is OTHER. When there are lines, it reads the
 * alert way and the matching receiver list from the business properties, splits and trims them,
 * and sends one message with all lines joined by newlines.
 */
package kd.ebg.receipt.business.receipt.impl.handler.monitor;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.MessageServiceHelper;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.constant.monitor.ReceiptAlertTypeEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled report of yesterday's missing receipts: the tenant's receipt tasks of yesterday that
 * failed (or wait for a retry) while the account had transactions without a pushed receipt
 * (defect type OTHER) are listed, one line per account, and sent by the tenant's alert way
 * (receiptAlert: SMS to receiptMobile or e-mail to receiptEmail, ';'-separated). Runs inline.
 */
public class ReceiptDeletionReportMonitorHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptDeletionReportMonitorHandler.class);
    private BankVersionService bankVersionService;
    private DownloadTaskService downloadTaskService;

    public ReceiptDeletionReportMonitorHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        // Computed once, so every bank and the message title use the same day even if the run
        // crosses midnight.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        List<String> lines = new ArrayList<>(16);
        for (BankListEntity bankListEntity : bankVersionService.findByCustomId(customId)) {
            String bankVersionId = bankListEntity.getNumber();
            // Banks flagged "0" are skipped; any other value, null included, counts as enabled.
            if (Objects.equals(bankListEntity.getEnable(), "0")) {
                continue;
            }
            for (DownloadListTask task : downloadTaskService.findByBankVersionIDAndTransDateAndCustomId(bankVersionId, yesterday, customId)) {
                // Objects.equals tolerates a null status, which then counts as not failed.
                boolean isFailed = Objects.equals(task.getStatus(), TaskStatus.FAILED.getId())
                        || Objects.equals(task.getStatus(), TaskStatus.RETRYING.getId());
                // A line is added for each qualifying task, so an account with two such tasks that
                // day gets two lines.
                if (isFailed && Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.OTHER.getCode())) {
                    // The placeholders are filled in order with bank version, account number,
                    // yesterday and the task's error message.
                    lines.add(String.format(ResManager.loadKDString("银行：%1$s，账号：%2$s，交易日期：%3$s，回单缺失，原因：%4$s", "ReceiptDeletionReportMonitorHandler_0",
                            "ebg-receipt-business", new Object[0]), bankVersionId, task.getAccNo(), yesterday, task.getExpmsg()));
                }
            }
        }
        // When no task qualifies, nothing is sent and the alert properties are not read.
        if (lines.isEmpty()) {
            logger.info("回单缺失报表监控-该租户-{}-{}没有缺失回单", customId, yesterday);
            return;
        }
        String alertWay = BusinessPropertyConfig.getCurrentValue(BusinessPropertyConfig.receiptAlert.getKey());
        // Any alert way other than EMAIL, unset included, uses the mobile receiver list.
        String receiverStr = Objects.equals(alertWay, ReceiptAlertTypeEnum.EMAIL.getCode())
                ? BusinessPropertyConfig.getCurrentValue(BusinessPropertyConfig.receiptEmail.getKey())
                : BusinessPropertyConfig.getCurrentValue(BusinessPropertyConfig.receiptMobile.getKey());
        List<String> receivers = new ArrayList<>(4);
        // Entries are trimmed and blank ones dropped; for example "a; ;b " gives the two receivers
        // a and b.
        for (String receiver : EBGStringUtils.split(receiverStr, ";")) {
            if (!EBGStringUtils.isEmpty(receiver.trim())) {
                receivers.add(receiver.trim());
            }
        }
        // With lines to send but no receivers, only a warning is logged.
        if (receivers.isEmpty()) {
            logger.warn("回单缺失报表监控-该租户-{}-{}有{}个账号缺失回单，未配置预警接收人", customId, yesterday, lines.size());
            return;
        }
        String title = String.format(ResManager.loadKDString("%s回单缺失报表", "ReceiptDeletionReportMonitorHandler_1",
                "ebg-receipt-business", new Object[0]), yesterday);
        // The channel follows the same rule as the receiver choice, so EMAIL goes to the email
        // list and everything else to the mobile list.
        MessageServiceHelper.sendMessage(Objects.equals(alertWay, ReceiptAlertTypeEnum.EMAIL.getCode()) ? ReceiptAlertTypeEnum.EMAIL.getCode()
                : ReceiptAlertTypeEnum.MOBILE.getCode(), receivers, title, String.join("\n", lines));
        logger.info("回单缺失报表监控-该租户-{}-{}缺失回单账号数：{}-已发送给：{}", customId, yesterday, lines.size(), receivers);
    }
}
