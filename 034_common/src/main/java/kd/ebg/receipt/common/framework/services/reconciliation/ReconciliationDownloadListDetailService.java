/*
 * Thin service over the repository for reconciliation download detail rows. It forwards each call
 * unchanged and returns the repository's result.
 */
package kd.ebg.receipt.common.framework.services.reconciliation;

import java.util.List;

import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;

import org.springframework.stereotype.Service;

/**
 * 对账单下载明细（reconciliation_detail）服务，refid 为所属对账单下载任务
 */
@Service
public class ReconciliationDownloadListDetailService {

    private final ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository;

    public ReconciliationDownloadListDetailService(ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository) {
        // Spring injects the repository through this only constructor.
        this.reconciliationDownloadListDetailRepository = reconciliationDownloadListDetailRepository;
    }

    public List<ReconciliationDetail> selectByRefId(long taskId) {
        return reconciliationDownloadListDetailRepository.findByRefid(taskId);
    }

    /**
     * Selects the details whose upload flag matches any of the given values.
     */
    public List<ReconciliationDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        return reconciliationDownloadListDetailRepository.selectByUploadFlag(uploadFlags);
    }

    /**
     * Writes all the given details back in one repository call.
     */
    public void updateAll(List<ReconciliationDetail> details) {
        reconciliationDownloadListDetailRepository.updateAll(details);
    }

    /**
     * Deletes rows by their own ids rather than by task refid.
     */
    public void deleteAll(List<Long> ids) {
        reconciliationDownloadListDetailRepository.deleteAllByIds(ids);
    }
}
