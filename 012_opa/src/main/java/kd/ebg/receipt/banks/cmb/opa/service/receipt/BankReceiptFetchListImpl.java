/*
 * Handles the list stage of a receipt task in PROCESSING status. doBiz queries AsyCalHdRequestImpl
 * for the task's account and date twice, once with flag "1" and once with flag "2". For each flag,
 * getReceipt_ASYCALHD follows the paging object in each reply by calling itself until no paging
 * object comes back. All task IDs parsed from the replies collect in one shared list. Each ID then
 * becomes a detail whose file link is the ID and whose file name is a generated zip name, the two
 * fields BankReceiptDownloadImpl later reads.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.api.AsyCalHdRequestImpl;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.util.ReponseParser;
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
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 获取回单文件列表
 *
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    /**
     * 此处控制任务分批查询回单
     */
    @Override
    public boolean isBreak() {
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        long taskId = request.getTaskId();
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        DownloadListTask task = downloadTaskService.findById(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        String accNo = request.getAccNo();
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());

        // Both flag queries and all their pages add to this one list, so IDs from flag "1" come
        // before those from flag "2".
        List<String> list = new ArrayList<>(16); // 存放此次交易获取的所有DCTASKID
        // Passing null as the paging object starts each flag's query from its first page.
        getReceipt_ASYCALHD(task, "1", list, null);
        getReceipt_ASYCALHD(task, "2", list, null);

        logger.info("电子回单异步查询到的任务编号的list.size() = {}", list.size());
        // If neither flag returned any IDs, the task aborts with a ReceiptException.
        if (list.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("银行返回：无符合条件的数据!",
                    "BankReceiptFetchListImpl_0", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }
        DownloadListDetail detail = null;
        for (String e : list) {
            detail = new DownloadListDetail();
            // For example, account A and date string D give A-D-S.zip, where S is drawn anew from
            // Sequence.gen8Sequence() for each ID.
            String fileName = new StringBuilder(accNo).append("-").append(transDateStr).append("-")
                    .append(Sequence.gen8Sequence()).append(".zip").toString(); // 文件名按照 “-” 分隔，是zip文件
            detail.setFileName(fileName);
            detail.setFileLink(e);
            result.add(detail);
        }
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空",
                    "BankReceiptFetchListImpl_1", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 获取DCTASKID
     */
    public void getReceipt_ASYCALHD(DownloadListTask task, String rrcflg, List<String> list, JSONObject ctnkeyz2Json) {

        IBankReceipt asyCalHdRequest = new AsyCalHdRequestImpl();

        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(16);
        if (ctnkeyz2Json != null) { // 上一次查询返回的翻页查询信息
            paramsMap.put("body", ctnkeyz2Json); // 存放CNTKEYZ2
        }

        // Transaction date and account come from the stored task, not from the handler request,
        // and the flag travels as the request string.
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                .transDate(task.getTransDate())
                .accNo(task.getAccNo())
                .requestStr(rrcflg)
                .paramsMap(paramsMap)
                .build();

        BankReceiptResponseEB<String> receiptResponseEB = asyCalHdRequest.doBiz(bankReceiptRequest);
        String receiptResponse = receiptResponseEB.getData();

        //解析回单
        JSONObject ctnkeyz2 = ReponseParser.receiptParse_ASYCALHD(receiptResponse, list); // DCTASKID 放入 list, 返回翻页信息
        // A null or empty paging object marks the last page. This is the only exit, so the
        // recursion grows one call deeper for each further page.
        if (ctnkeyz2 == null || ctnkeyz2.size() == 0) {
            return;
        }

        //递归获取
        getReceipt_ASYCALHD(task, rrcflg, list, ctnkeyz2);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CMB_OPA_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取招行无前置机回单文件列表",
                "BankReceiptFetchListImpl_2", "ebg-receipt-banks-cmb-opa", new Object[0]);
    }
}
