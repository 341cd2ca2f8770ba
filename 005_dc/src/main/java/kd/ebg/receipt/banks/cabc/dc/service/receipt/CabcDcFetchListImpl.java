/*
 * Fetches the download list for an electronic receipt task. doBiz first calls init to look up the
 * services from the Spring context, then loads the task by id. doJob builds one request from the
 * task, posts it to the bank front end and turns the single download link in the reply into one
 * DownloadListDetail. When doJob completes, the returned list holds exactly one entry.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cabc.dc.service.receipt.utils.HttpUtils;
import kd.ebg.receipt.banks.cabc.dc.service.receipt.utils.RequestPacker;
import kd.ebg.receipt.banks.cabc.dc.service.receipt.utils.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class CabcDcFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger log = EBGLogger.getInstance().getLogger(CabcDcFetchListImpl.class);
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    /**
     * Must run before doBiz uses downloadTaskService; the fields are public and are reassigned on
     * every call.
     */
    public void init(BankReceiptHandleRequest request) {

        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单获取下载列表", "CabcDcFetchListImpl_0", "ebg-receipt-banks-cabc-dc", new Object[0]);
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {

        init(request);

        long taskId = request.getTaskId();

        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);

        List<DownloadListDetail> result = doJob(downloadListTask);

        return BankReceiptHandleResponseEB.success(result);
    }


    public List<DownloadListDetail> doJob(DownloadListTask task) {

        // Host and port come from the bank login record of the task; the request goes to a fixed
        // servlet path over plain HTTP.
        BankLoginProperties loginProperties =
                EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, task.getBankLoginId());

        String host = loginProperties.getIp();
        Integer port = loginProperties.getPort();
        String requestURL = "http://" + host + ":" + port + "/yqbank/APIReqServlet";

        List<DownloadListDetail> detailList = new ArrayList<>(16);

        String accNo = task.getAccNo();

        // 请求报文
        String Request = RequestPacker.pack(task);
        log.info("长安银行电子回单下载请求：\n{}", Request);
        String Response = HttpUtils.sendMessage(Request, requestURL);
        log.info("长安银行电子回单下载响应：\n{}", Response);
        String downloadURL = ResponseParser.parse(Response);
        log.info("长安银行电子回单下载地址：\n{}", downloadURL);
        // The file name is everything from the first occurrence of the account number in the link.
        // For example, a link ending /dl/6222_r.zip with account 6222 gives 6222_r.zip. If the
        // account number is absent, indexOf yields -1 and substring throws.
        String zipFileName = downloadURL.substring(downloadURL.indexOf(accNo));
        DownloadListDetail detail = new DownloadListDetail();
        detail.setFileName(zipFileName);
        detail.setFileLink(downloadURL);
        detailList.add(detail);

        return detailList;
    }
}
