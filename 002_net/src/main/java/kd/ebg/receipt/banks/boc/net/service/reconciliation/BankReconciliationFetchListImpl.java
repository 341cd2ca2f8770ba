/*
 * Builds the list of balance-reconciliation statement files for a task, the step before the
 * download handler. match throws when the login lacks reconciliation support and otherwise takes
 * only tasks in PROCESSING status. doBiz queries the bank for the reconciliation notices of the
 * transaction date and asks for each notice's statement file name by its reconciliationNo. It
 * records one detail per notice holding the raw notice JSON as fileLink plus the returned name,
 * which the download step later parses and fetches. An empty list is an error.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationFileNameQuery;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationQuery;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationFetchHandleImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;

public class BankReconciliationFetchListImpl extends AbstractBankReconciliationFetchHandleImpl implements IBankReconciliationHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReconciliationFetchListImpl.class);

    /**
     * This must run before doBiz reads accNo, which is why doBiz calls it first.
     */
    public void init(BankReconciliationHandleRequest request) {
        request.setAccNo("balanceReconciliation");
    }

    @Override
    public boolean match(BankReconciliationHandleRequest request) {
        if (request == null) {
            return false;
        }
        Boolean isSupportTaskType = RequestContextUtils.isSupportReconciliation(EBContext.getContext().getBankLoginID());
        if (!isSupportTaskType) {
            throw new ReceiptException(ResManager.loadKDString("该银行不支持对账单", "BankReconciliationFetchListImpl_0", "ebg-receipt-banks-boc-net"));
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Only the PROCESSING stage is handled; DOWNLOADING belongs to the download handler.
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReconciliationHandleResponseEB doBiz(BankReconciliationHandleRequest request) {
        init(request);
        LocalDate transDate = request.getTransDate();
        String accNo = request.getAccNo();
        List<ReconciliationDetail> result = new ArrayList<>(16);
        // Each returned string is one notice serialized as JSON.
        List<String> response = BankBalanceReconciliationQuery.queryBalanceReconciliationDetail(accNo, transDate);
        for (String jsonStr : response) {
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            //调用对账单文件名称查询接口
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(1);
            //对账通知流水号
            String reconciliationNo = jsonObject.getString("reconciliationNo");
            paramMap.put("reconciliationNo", reconciliationNo);
            BankBalanceReconciliationFileNameQuery bankBalanceReconciliationFileNameQuery = new BankBalanceReconciliationFileNameQuery();
            BankReconciliationRequest bankReconciliationRequest = BankReconciliationRequest.builder()
                    .accNo(accNo)
                    .transDate(transDate)
                    .paramsMap(paramMap)
                    .build();
            BankReconciliationResponseEB reconciliationResponseEB = bankBalanceReconciliationFileNameQuery.doBiz(bankReconciliationRequest);
            // The query's data is taken as the archive name that the download step fetches.
            String fileName = (String) reconciliationResponseEB.getData();
            ReconciliationDetail detail = new ReconciliationDetail();
            // The whole notice JSON is kept rather than just its number, so the download step can
            // read reconciliationNo, protocolNo and yearMonth from it.
            detail.setFileLink(jsonStr);
            detail.setFileName(fileName);
            result.add(detail);
        }
        // A date with no notices fails the task here instead of passing an empty list on to the
        // download step.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的对账单文件列表为空", "BankReconciliationFetchListImpl_1", "ebg-receipt-banks-boc-net"));
        }
        return BankReconciliationHandleResponseEB.success(result);
    }


    @Override
    public boolean isBreak() {
        return true;
    }

    @Override
    public String getDeveloper() {
        return "lw";
    }

    @Override
    public String getBizCode() {
        return "BOC_NET_BankReconciliationFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取中国银行余额对账单文件列表", "BankReconciliationFetchListImpl_2", "ebg-receipt-banks-boc-net");
    }

}
