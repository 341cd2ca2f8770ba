package kd.ebg.receipt.business.receipt.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.IBalanceReconciliationQuery;
import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryRequest;
import kd.ebg.receipt.business.receipt.bank.BalanceReconciliationQueryResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Statement query answered from the statements already downloaded: the reconciliation_detail rows
 * of the bank login's statement tasks in the date range. Banks whose statements are fetched per
 * account are narrowed to the account; the others (statements per bank login) keep every row of
 * the login. A reconciliation number, when given, narrows the rows to that statement.
 */
public class FileBalanceReconciliationQueryImpl implements IBalanceReconciliationQuery {

    @Override
    public BalanceReconciliationQueryResponseEB doBiz(BalanceReconciliationQueryRequest request) {
        String customId = EBContext.getContext().getCustomID();
        String bankVersionId = EBContext.getContext().getBankVersionID();
        String bankLoginId = EBContext.getContext().getBankLoginID();
        String accNo = RequestContextUtils.isAccNoOfReconciliationByBank(bankVersionId) ? request.getAccNo() : null;
        ReconciliationDownloadTaskService taskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        ReconciliationDownloadListDetailRepository detailRepository = SpringContextUtil.getBean(ReconciliationDownloadListDetailRepository.class);

        List<ReconciliationInfo> tasks = taskService.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, bankLoginId,
                request.getStartDate(), request.getEndDate());
        List<Long> taskIds = new ArrayList<>(16);
        for (ReconciliationInfo task : tasks) {
            if (Objects.equals(task.getCustomNo(), customId)) {
                taskIds.add(task.getId());
            }
        }

        List<ReconciliationDetail> details = new ArrayList<>(16);
        for (ReconciliationDetail detail : detailRepository.findByRefidInAndAccNo(taskIds, accNo)) {
            // Rows the bank step marked as failed (e.g. empty archives) have no file.
            if (Objects.equals(detail.getStatus(), TaskStatus.FAILED.getId())) {
                continue;
            }
            if (StringUtils.isNotEmpty(request.getReconciliationNo())
                    && !Objects.equals(detail.getReconciliationNo(), request.getReconciliationNo())) {
                continue;
            }
            details.add(detail);
        }
        return new BalanceReconciliationQueryResponseEB(details);
    }

    @Override
    public boolean match(BalanceReconciliationQueryRequest request) {
        return true;
    }

    /**
     * Reads stored statements only; no bank is called.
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
        return "FileBalanceReconciliationQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("已下载的余额对账单查询", "FileBalanceReconciliationQueryImpl_0", "ebg-receipt-business", new Object[0]);
    }
}
