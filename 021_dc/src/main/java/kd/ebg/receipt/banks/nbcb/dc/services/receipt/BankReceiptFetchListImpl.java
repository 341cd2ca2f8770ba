/*
 * Builds the single download-list entry for a task in the processing status. doBiz sends one
 * account-receipt query with a freshly generated serial number. Depending on checkPutParam, it
 * then records either the value the bank returned or that serial number as the entry's fileLink,
 * plus a zip name derived from it. BankReceiptDownloadImpl later reads these entries back and
 * queries each fileLink for the archive path.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.nbcb.dc.services.receipt.api.AccountReceiptQueryImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * @Desc 获取业务回单下载清单列表
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Accepts only requests whose task status equals the PROCESSING id, so this step and the
     * download step select different tasks; null request or status gives false.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;
        if (status.intValue() != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        List<DownloadListDetail> result = new ArrayList<>(16);
        // Serial number sent to the bank as the request string and, unless the config says JYXH,
        // also stored as the file link.
        String serialNo = Sequence.gen16Sequence();
        //查询请求回单文件参数
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                .accNo(accNo)
                .transDate(transDate)
                .requestStr(serialNo)
                .build();
        IBankReceipt accountReceiptQuery = new AccountReceiptQueryImpl();
        BankReceiptResponseEB bankReceiptResponseEB = accountReceiptQuery.doBiz(bankReceiptRequest);
        // The response data is cast to String; it is kept only when checkPutParam is exactly JYXH.
        String st = (String) bankReceiptResponseEB.getData();

        //组装文件流水号
        DownloadListDetail downloadListDetail = new DownloadListDetail();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        NBCBDcCommConfig nbcbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(NBCBDcCommConfig.class, request.getBankLoginId());
        // Objects.equals makes a null setting behave like any other non-JYXH value; with the
        // default 'serialNo' the generated serial number is kept.
        if (!Objects.equals(nbcbDcCommConfig.getCheckPutParam(), "JYXH")) {
            st = serialNo;
        }
        downloadListDetail.setFileLink(st);
        // For example, link 'S1' and account 'A1' give 'S1_A1_<formatted date>.zip', the name the
        // download step saves the archive under.
        downloadListDetail.setFileName(String.format("%s_%s_%s.zip", st, accNo, transDateStr));
        result.add(downloadListDetail);

        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-nbcb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }


    public String getDeveloper() {
        return "DEV";
    }

    public String getBizCode() {
        return "NBCB_DC_BankReceiptFetchList";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-nbcb-dc", new Object[0]);
    }

    public boolean isBreak() {
        return true;
    }

}
