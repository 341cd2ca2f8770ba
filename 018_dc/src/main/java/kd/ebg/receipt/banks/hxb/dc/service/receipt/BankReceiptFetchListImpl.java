/*
 * Builds the list of receipt files to download for a task in the PROCESSING state. doBiz loads the
 * task by ID and asks HxbDcReceiptDetailQuery for the account's receipts on the task date. Each
 * returned JSON string becomes a DownloadListDetail: its file link is the raw JSON, and its file
 * name joins account, date, bill code, amount and debit/credit flag. BankReceiptDownloadImpl later
 * reads the billCode back out of that link. An empty list ends in a ReceiptException instead of a
 * response.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hxb.dc.constants.HxbDcConstants;
import kd.ebg.receipt.banks.hxb.dc.service.receipt.api.HxbDcReceiptDetailQuery;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 *
 * @Description 获取华夏银行回单下载链接文件
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle{

    /**
     * 日志
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    //任务查询服务
    public DownloadTaskService downloadTaskService;
    /**
     * @param request
     * 根据实体对象名称获取实体对象
     */
    public void init(BankReceiptHandleRequest request) {
        // The task service is fetched from Spring on each init and kept on the instance for doBiz.
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // Only a non-null request whose status equals PROCESSING is accepted.
        if (request == null) {
            //请求实体为NULL
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            //状态为NULL
            return false;
        }
        //如果状态不是处理状态
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        //初始化
        init(bankReceiptHandleRequest);
        //获取任务Id
        long taskId = bankReceiptHandleRequest.getTaskId();
        //获取任务
        DownloadListTask task = downloadTaskService.findById(taskId);
        //组装明细数据
        List<DownloadListDetail> result = new ArrayList<>(16);
        //获取账号
        String accNo = task.getAccNo();
        //交易日期
        LocalDate transDate = task.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        //查询回单列表信息
        List<String> receiptDetail = HxbDcReceiptDetailQuery.queryReceiptDetail(accNo,transDate);
        //循环便利回单列表信息
        for(String receipt:receiptDetail){
            JSONObject jsonObject = JSONObject.parseObject(receipt);
            // With fastjson, a missing key gives null, and StringBuilder then appends the text
            // "null" in that field's place in the file name.
            String billCode = jsonObject.getString("billCode");
            String amount = jsonObject.getString("amount");
            String creditDebitFlag = jsonObject.getString("creditDebitFlag");
            // Example: account 123, bill B01, amount 10.00 and flag C give
            // "123-<date>-B01-10.00-C.pdf", where the date is the output of
            // LocalDateUtil.formatDate. HxbDcFileParser reads fields back in this same order.
            StringBuilder fileName = new StringBuilder();
            fileName.append(accNo).append(HxbDcConstants.SEPERATOR);
            fileName.append(transDateStr).append(HxbDcConstants.SEPERATOR);
            fileName.append(billCode).append(HxbDcConstants.SEPERATOR);
            fileName.append(amount).append(HxbDcConstants.SEPERATOR);
            fileName.append(creditDebitFlag).append(".pdf");
            //明细对象
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileLink(receipt);
            detail.setFileName(fileName.toString());
            detail.setTransDate(task.getTransDate());
            result.add(detail);
        }
        // A day with no receipts therefore ends in a ReceiptException rather than an empty success
        // response.
        if(result.size()==0){
            //本次任务获取的回单文件列表为空
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_0",
                    "ebg-receipt-banks-hxb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 开发人员
     * @return
     */
    public String getDeveloper() {
        return "dev";
    }
    /**
     * 编码
     * @return
     */
    public String getBizCode() {
        return "HXB_DC_BankReceiptFetchList";
    }

    /**
     * 描述
     * @return
     */
    public String getBizDesc() {
        return ResManager.loadKDString("获取华夏银行直联版回单文件列表", "BankReceiptFetchListImpl_1",
                "ebg-receipt-banks-hxb-dc", new Object[0]);
    }

    /**
     * @return boolean返回值
     */
    @Override
    public boolean isBreak(){
        return true;
    }
}
