/*
 * Answers a receipt query from stored data. It finds the account's download tasks for this bank
 * version in the range and keeps those of the current customer. Their non-failed receipt rows for
 * the account become ReceiptInfo entries naming the stored and uploaded file. A completeness flag
 * is then set from which days have a task in a downloaded state. The static status set is filled
 * once when the class loads and is only read afterwards.
 */
package kd.ebg.receipt.business.receipt.query;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Receipt query answered from the receipt files already downloaded for the account: the receipts
 * of the account's download tasks in the date range. Banks list it after their own receipt query
 * (if any), so it serves every request theirs declines.
 */
public class FileReceiptImpl implements IReceipt {

    /**
     * Task states in which the day's receipt files have been downloaded.
     */
    private static final Set<Integer> DOWNLOADED_STATUS = new HashSet<>(16);

    static {
        // Besides DOWNLOADED, the checking, checked, matching and finish states count, so a day
        // whose task is still being checked or matched already counts as downloaded.
        DOWNLOADED_STATUS.add(TaskStatus.DOWNLOADED.getId());
        DOWNLOADED_STATUS.add(TaskStatus.CHECKING.getId());
        DOWNLOADED_STATUS.add(TaskStatus.CHECKED.getId());
        DOWNLOADED_STATUS.add(TaskStatus.MATCHING.getId());
        DOWNLOADED_STATUS.add(TaskStatus.FINISH.getId());
    }

    @Override
    public ReceiptResponseEB doBiz(ReceiptRequest request) {
        // The customer comes from the context. The task lookup below is not narrowed by customer,
        // so other customers' tasks are dropped in the loop.
        String customId = EBContext.getContext().getCustomID();
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String accNo = request.getAccNo();
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        DownloadListDetailService downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);

        List<DownloadListTask> tasks = downloadTaskService.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, startDate, endDate);
        List<Long> taskIds = new ArrayList<>(16);
        Set<LocalDate> downloadedDates = new HashSet<>(16);
        for (DownloadListTask task : tasks) {
            if (!Objects.equals(task.getCustomNo(), customId)) {
                continue;
            }
            // Ids of tasks in any status are kept, so rows of a task not yet downloaded are still
            // listed. Only the completeness flag depends on status.
            taskIds.add(task.getId());
            if (DOWNLOADED_STATUS.contains(task.getStatus())) {
                downloadedDates.add(task.getTransDate());
            }
        }

        BankAcnt acnt = request.getAcnt();
        List<ReceiptInfo> receiptInfos = new ArrayList<>(16);
        // Rows of another account are dropped by the account check below.
        for (DownloadListDetail detail : downloadListDetailService.findByRefids(taskIds)) {
            // Rows the bank step marked as failed (e.g. empty archives) have no file.
            if (!Objects.equals(detail.getAccNo(), accNo) || Objects.equals(detail.getStatus(), TaskStatus.FAILED.getId())) {
                continue;
            }
            // One entry for each kept row, with the account number taken from the request.
            ReceiptInfo receiptInfo = new ReceiptInfo();
            receiptInfo.setAccNo(accNo);
            // Account and bank names are filled only when the request carries the account;
            // otherwise they stay unset.
            if (acnt != null) {
                receiptInfo.setAccName(acnt.getAccName());
                receiptInfo.setBankName(acnt.getBankName());
            }
            // Eight-digit date: year, then month, then day.
            receiptInfo.setTransDate(LocalDateUtil.formatDate(detail.getTransDate(), "yyyyMMdd"));
            // The receipt number is the row's detail number, the same value the match step looks
            // up.
            receiptInfo.setReceiptNo(detail.getDetailNo());
            receiptInfo.setFileFlag("1");
            receiptInfo.setFileName(detail.getFileName());
            receiptInfo.setUploadFileName(detail.getUploadFileName());
            receiptInfos.add(receiptInfo);
        }

        ReceiptResponseEB responseEB = new ReceiptResponseEB();
        responseEB.setReceiptInfos(receiptInfos);
        // Complete once every day of the range has its receipt files downloaded.
        boolean complete = startDate != null && endDate != null;
        // Walks every day from start to end inclusive and stops at the first day without a
        // downloaded task. For example, a three-day range with downloaded tasks on days one and
        // three ends incomplete at day two. A null bound skips the loop and leaves the flag 0.
        for (LocalDate date = startDate; complete && !date.isAfter(endDate); date = date.plusDays(1)) {
            complete = downloadedDates.contains(date);
        }
        responseEB.setCompleteFlag(complete ? 1 : 0);
        return responseEB;
    }

    @Override
    public boolean match(ReceiptRequest request) {
        // Accepts every request.
        return true;
    }

    /**
     * Reads stored files only; no bank is called.
     */
    @Override
    public boolean needLock() {
        return false;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The business code under which this query is listed.
        return "FileReceipt";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("已下载的电子回单文件查询", "FileReceiptImpl_0", "ebg-receipt-business", new Object[0]);
    }
}
