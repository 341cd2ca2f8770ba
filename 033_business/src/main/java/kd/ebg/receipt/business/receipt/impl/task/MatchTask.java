/*
 * Runs the match step of one receipt download task. It loads the account's transaction details for
 * the task's day, keyed by receipt number. It then walks the task's stored receipt rows, links
 * each row to its detail where the numbers agree, and writes every non-failed row back as FINISH
 * in one batch. The task is set to MATCHING before any row is touched and to FINISH only after the
 * rows are saved. An unuploaded row leaves the task flagged for the upload step, and the match
 * count is stored as match_num.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.ErrorHandUtils;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Matches the receipts of a checked task with the account's transaction details of the day: a
 * receipt whose match number (detail_no) is the receipt number of a transaction detail points at
 * that detail and is matched, the others fail to match; the match jsons of matched pairs are no
 * longer needed. Then works out which receipts are missing and leaves the files to be uploaded.
 * CHECKED/MATCHING -> MATCHING -> FINISH.
 */
public class MatchTask extends AbstractDownloadListTask {

    public MatchTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    protected boolean matchTask(DownloadListTask task) {
        // MATCHING is accepted as well as CHECKED, so a task left in MATCHING is matched again. A
        // rerun is harmless because rows already SUCCESS keep that flag.
        return Objects.equals(task.getStatus(), TaskStatus.CHECKED.getId())
                || Objects.equals(task.getStatus(), TaskStatus.MATCHING.getId());
    }

    @Override
    protected void doTask() {
        updateStatus(TaskStatus.MATCHING);
        EBCReceiptInfoJsonService receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        DownloadListDetailRepository detailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
        // Maps receipt number (detail_no) to transaction detail for this account, bank and day. A
        // receipt whose number is absent from the map does not match.
        Map<String, DetailInfo> detailInfoMap = new ReceiptCommonAipUtil()
                .selectDetailNoByAccNoAndTransDate(task.getAccNo(), task.getBankVersionId(), task.getTransDate());
        List<DownloadListDetail> details = detailRepository.findByRefid(task.getId());
        // Sized for the case where no row is FAILED.
        List<DownloadListDetail> matchedDetails = new ArrayList<>(details.size());
        int matchNum = 0;
        boolean hasUnUploaded = false;
        for (DownloadListDetail detail : details) {
            // FAILED rows have no file. They are not flagged, counted or rewritten, and they keep
            // their FAILED status.
            if (Objects.equals(detail.getStatus(), TaskStatus.FAILED.getId())) {
                continue;
            }
            // An empty detail number is never looked up, so it cannot hit an entry that happens to
            // be keyed by an empty string.
            DetailInfo detailInfo = EBGStringUtils.isEmpty(detail.getDetailNo()) ? null : detailInfoMap.get(detail.getDetailNo());
            if (detailInfo != null) {
                detail.setDetailId(detailInfo.getId());
                detail.setMatchFlag(MatchStatusEnum.SUCCESS.getId());
                // Match jsons are removed under both ids: the receipt row's id and the transaction
                // detail's id. The detail id is a string, and parseLong throws on a non-numeric
                // one, which ends the run before any row is saved.
                receiptInfoJsonService.deleteByDetailId(detail.getId());
                receiptInfoJsonService.deleteByDetailId(Long.parseLong(detailInfo.getId()));
            } else if (!Objects.equals(detail.getMatchFlag(), MatchStatusEnum.SUCCESS.getId())) {
                // A row matched in an earlier run keeps SUCCESS even when its detail is not found
                // today. Only rows never matched become FAIL.
                detail.setMatchFlag(MatchStatusEnum.FAIL.getId());
            }
            // Counts rows matched now plus rows kept SUCCESS from earlier. For example, 5 rows
            // with 3 found now and 1 earlier success give match_num 4.
            if (Objects.equals(detail.getMatchFlag(), MatchStatusEnum.SUCCESS.getId())) {
                matchNum++;
            }
            // One row that is not UPLOAD_SUCCESS, whether FAIL, PROCESSING or unset, is enough to
            // flag the task.
            if (!Objects.equals(detail.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId())) {
                hasUnUploaded = true;
            }
            detail.setStatus(TaskStatus.FINISH.getId());
            matchedDetails.add(detail);
        }
        if (!matchedDetails.isEmpty()) {
            // One batch write. It is skipped when there are no rows or every row was FAILED.
            detailRepository.updateAll(matchedDetails);
        }
        if (hasUnUploaded) {
            // Otherwise the task's upload flag is left as it was. UploadTask picks up only FINISH
            // tasks whose flag is UN_UPLOAD or UPLOAD_PROCESSING.
            task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
        }
        ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
        // Clears error text left on the task by an earlier failed attempt.
        task.setExpmsg("");
        task.setCompleteTime(LocalDateTime.now());
        updateStatus(TaskStatus.FINISH);
        setTaskNum("match_num", matchNum);
        logger.info("回单任务：{}-账号：{}-日期：{} 匹配完成 回单数：{} 匹配成功：{}", task.getId(), task.getAccNo(), task.getTransDate(),
                matchedDetails.size(), matchNum);
    }

}
