/*
 * Handles receipt tasks in the processing state for HFB_DC. It builds a receipt request from the
 * task's account and transaction date and runs it through HFBDcReceiptQueryRequest. It then
 * returns the detail list that query puts in the response data. Nothing is filtered or checked
 * here; the list is passed through as it comes.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hfb.dc.service.receipt.api.HFBDcReceiptQueryRequest;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * 恒丰银行回单文件列表：按账号、交易日查询电子回单，明细的文件名为 账号_交易日期_主机流水号.pdf，文件链接为银行返回的下载地址。
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        return request != null && Objects.equals(request.getTaskStatus(), TaskStatus.PROCESSING.getId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                .accNo(request.getAccNo())
                .transDate(request.getTransDate())
                .build();
        BankReceiptResponseEB response = new HFBDcReceiptQueryRequest().doBiz(bankReceiptRequest);
        // The cast is unchecked: it relies on the query placing a List of DownloadListDetail in
        // the response data, and a different element type would only fail when the elements are
        // read later.
        return BankReceiptHandleResponseEB.success((List<DownloadListDetail>) response.getData());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "HFB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取恒丰银行回单文件列表", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-hfb-dc", new Object[0]);
    }
}
