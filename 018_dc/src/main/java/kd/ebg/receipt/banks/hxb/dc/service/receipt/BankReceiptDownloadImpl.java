/*
 * Downloads the receipt files for a task in the DOWNLOADING state. doBiz loads the task's detail
 * rows stored by the list step and works out a backup folder for the account and date. For each
 * row it calls download, which takes the billCode out of the row's JSON file link and passes it,
 * together with the file name and folder, to HxbDcReceiptDownload. Rows whose download reports the
 * success code are collected and returned in a success response; rows that fail are simply left
 * out. doBiz calls init itself before it uses the services.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hxb.dc.constants.HxbDcConstants;
import kd.ebg.receipt.banks.hxb.dc.service.receipt.api.HxbDcReceiptDownload;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 处理下载状态的任务，按任务明细逐个下载回单文件
 *
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    //查询对象实体
    public DownloadListDetailService downloadListDetailService;
    //查询cloudjson对象实体
    public EBCReceiptInfoJsonService receiptInfoJsonService;
    private static final String TRANSCODE = "DLEDCDTD";
    //成功标识
    private static final String SUCCESS = "AAAAAAA";

    /**
     * @param request
     * 根据实体对象名称获取实体对象
     */
    public void init(BankReceiptHandleRequest request) {
        // The services are fetched from the Spring context on each init call and stored in public
        // fields, so later download calls on the same instance use them.
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // Only a non-null request whose status equals DOWNLOADING is accepted; a null request or a
        // null status gives false.
        if (request == null) {
            //请求实体为NULL
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            //状态为NULL
            return false;
        }
        //如果状态不是下载状态
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {

        //初始化
        init(request);
        //获取任务Id
        long taskId = request.getTaskId();
        //获取账号
        String accNo = request.getAccNo();
        //获取交易日期
        LocalDate transDate = request.getTransDate();
        // The formatted date is used only to build the backup path, which groups files by version
        // ID, account and date.
        String transDateStr = LocalDateUtil.formatDate(transDate);
        //根据taskId查询出需要下载的文件
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        //获取备份文件路劲
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(HxbDcConstants.VERSION_ID, accNo, transDateStr);
        // Only details whose download succeeded are added here. If every file fails, or the task
        // has no details, an empty list still comes back as success.
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (int i = 0; i < downloadListDetails.size(); i++) {
            DownloadListDetail detail = downloadListDetails.get(i);
            //文件下载
            boolean flag = download(detail, bakFilePath);
            if (flag) {
                result.add(detail);
            }
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 下载文件
     *
     * @param detail：明细列表
     * @param destFolder：目标文件夹
     * @return
     */
    public boolean download(DownloadListDetail detail, String destFolder) {
        //账号
        String accNo = detail.getAccNo();
        //交易日期
        LocalDate transDate = detail.getTransDate();
        //文件名详情
        String fileName = detail.getFileName();
        //文件连接详情
        String requestStr = detail.getFileLink();
        // The file link holds the JSON text of one receipt entry from BankReceiptFetchListImpl, so
        // this billCode is the same value that was written into the file name.
        JSONObject jsonObject = JSONObject.parseObject(requestStr);
        //回单编号
        String transCode=jsonObject.getString("billCode");
        // billCode, fileName and bakFilePath are the parameter names passed on to
        // HxbDcReceiptDownload through the request's paramsMap.
        Map<String,Object> paramsMap = Maps.newHashMapWithExpectedSize(16);
        paramsMap.put("billCode",transCode);
        paramsMap.put("fileName",fileName);
        paramsMap.put("bakFilePath",destFolder);
        BankReceiptRequest bankDetailRequest = BankReceiptRequest.builder()
                .paramsMap(paramsMap)
                .accNo(accNo)
                .transDate(transDate)
                .build();
        //实例化直连回单下载对象
        HxbDcReceiptDownload hxbDcReceiptDownload = new HxbDcReceiptDownload();
        BankReceiptResponseEB bankReceiptResponseEB = hxbDcReceiptDownload.doBiz(bankDetailRequest);
        //判断回单下载是否成功，成功返回TRUE，失败返回FALSE
        if(Objects.equals(bankReceiptResponseEB.getCode(), BankReceiptResponseEB.ResultEnum.SUCCESS.getCode())){
            return true;
        }
        return false;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "ZSB_DC_BankReceiptDownload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行直连版回单文件下载", "BankReceiptDownloadImpl_0",
                "ebg-receipt-banks-hxb-dc", new Object[0]);
    }
}
