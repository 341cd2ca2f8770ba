/*
 * doTask first persists CHECKING, then counts the day's transaction details and reads the pull
 * flag onto the task bean. For banks whose receipts are files, it runs checkDetail on each stored
 * receipt row not marked FAILED and writes those rows back in one updateAll. The final CHECKED
 * update also saves the counters set on the bean. checkDetail catches its own exceptions, so a bad
 * file marks only its own row as a defect and the task still reaches CHECKED; an exception
 * anywhere else goes to the base class, which leaves the task RETRYING.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchDefectStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.ReceiptJson;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.utils.ReceiptMatchUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Integrity check of a downloaded receipt task: counts the account's transaction details of the
 * day (and whether they have been pulled), and for banks whose receipts are files parses each
 * receipt file name into the match json (kept in receipt_json), its match number (detail_no) and
 * whether fields the match rule needs are missing. DOWNLOADED/CHECKING -> CHECKING -> CHECKED.
 */
public class IntegrityTask extends AbstractDownloadListTask {

    public IntegrityTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    protected boolean matchTask(DownloadListTask task) {
        // CHECKING is accepted as well as DOWNLOADED, so a task left in CHECKING by a run that
        // stopped partway is checked again from the start.
        return Objects.equals(task.getStatus(), TaskStatus.DOWNLOADED.getId())
                || Objects.equals(task.getStatus(), TaskStatus.CHECKING.getId());
    }

    @Override
    protected void doTask() {
        // Persisted before any work is done, so the stored status shows that the check is under
        // way.
        updateStatus(TaskStatus.CHECKING);
        String accNo = task.getAccNo();
        String bankVersionId = task.getBankVersionId();

        List<DetailInfo> detailInfos = SpringContextUtil.getBean(DetailInfoRepository.class)
                .findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, task.getTransDate(), task.getTransDate());
        boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(task.getCustomNo(), task.getTransDate(), accNo);
        task.setTxDetailNum(detailInfos.size());
        // The counter and flag are set on the bean only; they reach the store with the status
        // update that ends the run, whether CHECKED or the base class's RETRYING.
        task.setDetailFlag(isPullDetail ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId() : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());

        if (RequestContextUtils.receiptFormatIsFile(bankVersionId)) {
            DownloadListDetailRepository detailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
            List<DownloadListDetail> details = detailRepository.findByRefid(task.getId());
            List<DownloadListDetail> checkedDetails = new ArrayList<>(details.size());
            for (DownloadListDetail detail : details) {
                // FAILED rows are neither checked nor written back, so their stored state stays as
                // it was.
                if (Objects.equals(detail.getStatus(), TaskStatus.FAILED.getId())) {
                    continue;
                }
                checkDetail(detail);
                checkedDetails.add(detail);
            }
            // The write is skipped when no row qualifies, for example when every stored row is
            // FAILED or the task has no rows.
            if (!checkedDetails.isEmpty()) {
                detailRepository.updateAll(checkedDetails);
            }
        }
        updateStatus(TaskStatus.CHECKED);
        logger.info("回单任务：{}-账号：{}-日期：{} 完整度检查完成 回单数：{} 交易明细数：{}", task.getId(), accNo, task.getTransDate(),
                task.getReceiptNum(), task.getTxDetailNum());
    }

    /**
     * Match json, match number and defect flag of one receipt; a receipt whose file cannot be
     * parsed is marked as a defect with the reason.
     */
    private void checkDetail(DownloadListDetail detail) {
        String bankVersionId = task.getBankVersionId();
        EBCReceiptInfoJsonService receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        try {
            ReceiptJson receiptJson = receiptInfoJsonService.findByDetailId(detail.getId());
            // A stored json is reused; only a missing or empty one is built from the file name and
            // saved under the detail id, so later runs read the saved json.
            String json = receiptJson == null ? null : receiptJson.getJson();
            if (EBGStringUtils.isEmpty(json)) {
                json = new ReceiptCommonAipUtil().installReceiptJsonByFileName(bankVersionId, detail.getFileName(), task.getAccNo(), task.getTransDate());
                receiptInfoJsonService.save(detail.getId(), json);
            }
            String accNo = task.getAccNo();
            // 农行适配 银行帐号转换为15位或19位
            if (Objects.equals(bankVersionId, "ABC_DC")) {
                accNo = ReceiptCommonAipUtil.fixAccNoTo15Or19(accNo);
            }
            // The match number is built from the account, converted for ABC_DC, the date as a
            // string, and the json; the defect check below uses the json alone.
            detail.setDetailNo(MatchRule.getInstance().getReceiptMatchNo(accNo, LocalDateUtil.formatDate(task.getTransDate()), json));
            Map<String, String> mustFields = ReceiptMatchUtils.getInstance().selectMustFiledByBankVersion(bankVersionId);
            String defectMsg = ReceiptMatchUtils.getInstance().isDefectByMatchNo(json, mustFields);
            // A null message means the json has every field the bank's match rule needs; any
            // message marks the row as a defect and is kept as the reason.
            detail.setMatch_is_defect(defectMsg == null ? MatchDefectStatusEnum.NO.getCode() : MatchDefectStatusEnum.YES.getCode());
            detail.setMatch_defect_desc(defectMsg);
        } catch (Exception e) {
            logger.error("回单文件：" + detail.getFileName() + " 解析失败：" + e.getMessage(), e);
            detail.setMatch_is_defect(MatchDefectStatusEnum.YES.getCode());
            // The reason is cut by getFailMsg: a 250-character message is stored as its first 190
            // characters plus "...", and an exception without a message stores its class name.
            detail.setMatch_defect_desc(getFailMsg(e));
        }
    }
}
