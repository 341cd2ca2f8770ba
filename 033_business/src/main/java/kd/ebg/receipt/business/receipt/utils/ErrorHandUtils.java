package kd.ebg.receipt.business.receipt.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Works out why a receipt task is missing receipts.
 */
public class ErrorHandUtils {

    /**
     * Holds no state, so one shared instance serves all threads.
     */
    private static final ErrorHandUtils INSTANCE = new ErrorHandUtils();

    private ErrorHandUtils() {
    }

    public static ErrorHandUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the task's defect type: NULL when the account has no transaction detail that day, no
     * defect (empty) when every transaction detail has a receipt matched to it and pushed, OTHER
     * otherwise.
     */
    public void judgeReceiptIsPushAll(DownloadListTask task) {
        DetailInfoRepository detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        // Start and end are both the task's date, so only that day's details count.
        List<DetailInfo> detailInfos = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(task.getAccNo(), task.getBankVersionId(), task.getTransDate(), task.getTransDate());
        // NULL is decided before any receipt is loaded.
        if (detailInfos.isEmpty()) {
            task.setDefectType(ReceiptDefectTypeEnum.NULL.getCode());
            return;
        }
        // Transaction details that a matched and pushed receipt points at
        Set<String> pushedDetailIds = new HashSet<>(16);
        List<DownloadListDetail> receipts = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(task.getId());
        for (DownloadListDetail receipt : receipts) {
            // A detail counts as covered only when its receipt is both matched and uploaded. A
            // matched receipt that is not yet pushed leaves the detail uncovered.
            if (Objects.equals(receipt.getMatchFlag(), MatchStatusEnum.SUCCESS.getId())
                    && Objects.equals(receipt.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId())) {
                pushedDetailIds.add(receipt.getDetailId());
            }
        }
        // One uncovered detail is enough for OTHER. Extra receipts that point at no detail of the
        // day change nothing.
        for (DetailInfo detailInfo : detailInfos) {
            if (!pushedDetailIds.contains(detailInfo.getId())) {
                task.setDefectType(ReceiptDefectTypeEnum.OTHER.getCode());
                return;
            }
        }
        // An empty string, not null, marks "no defect". The task is only changed in memory, and
        // saving it is up to the caller.
        task.setDefectType("");
    }
}
