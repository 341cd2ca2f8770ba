/*
 * Thin service over DownloadListDetailRepository for the per-file detail rows of a receipt
 * download task. Each method hands its arguments straight to the repository and returns its result
 * unchanged, adding no checks or mapping of its own.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;

import org.springframework.stereotype.Service;

/**
 * 回单下载明细（receipt_detail）服务，每条明细对应一个回单文件，refid 为所属下载任务
 */
@Service
public class DownloadListDetailService {

    private final DownloadListDetailRepository downloadListDetailRepository;

    /**
     * Spring injects the repository through this single constructor, and the final field stays
     * fixed afterwards.
     */
    public DownloadListDetailService(DownloadListDetailRepository downloadListDetailRepository) {
        this.downloadListDetailRepository = downloadListDetailRepository;
    }

    /**
     * 下载任务的全部明细
     */
    public List<DownloadListDetail> selectByRefId(long taskId) {
        return downloadListDetailRepository.findByRefid(taskId);
    }

    /**
     * Batch form of selectByRefId that fetches the details of several tasks in one repository
     * call.
     */
    public List<DownloadListDetail> findByRefids(List<Long> taskIds) {
        return downloadListDetailRepository.findByRefids(taskIds);
    }

    /**
     * 已完成下载、上传状态为给定值之一的明细
     */
    public List<DownloadListDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        return downloadListDetailRepository.selectByUploadFlag(uploadFlags);
    }

    /**
     * Matches one exact transaction date. The ranged form below takes a start and an end date and
     * leaves the boundary handling to the repository.
     */
    public List<DownloadListDetail> findByCustomIdAndBankVersionAndTransDate(String customId, String bankVersionId, LocalDate transDate) {
        return downloadListDetailRepository.findByCustomIdAndBankVersionAndTransDate(customId, bankVersionId, transDate);
    }

    public List<DownloadListDetail> findByCustomIdAndBankVersionAndBetweenTransDate(String customId, String bankVersionId,
                                                                                   LocalDate startTransDate, LocalDate endTransDate) {
        return downloadListDetailRepository.findByCustomIdAndBankVersionAndBetweenTransDate(customId, bankVersionId, startTransDate, endTransDate);
    }

    public void update(DownloadListDetail downloadListDetail) {
        downloadListDetailRepository.update(downloadListDetail);
    }

    public void updateAll(List<DownloadListDetail> downloadListDetails) {
        downloadListDetailRepository.updateAll(downloadListDetails);
    }

    /**
     * Removes rows by their own ids, not by task refid. Clearing a task's details therefore means
     * collecting their ids first, for example from selectByRefId.
     */
    public void deleteAll(List<Long> ids) {
        downloadListDetailRepository.deleteAllByIds(ids);
    }
}
