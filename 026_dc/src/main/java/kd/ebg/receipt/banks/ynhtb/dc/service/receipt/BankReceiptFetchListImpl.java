/*
 * Builds the list of receipt files to download for a task in PROCESSING status. doBiz loads the
 * task and reads the corpId from the login's comm config. It asks the bank for the name of the
 * day's transaction-detail file, then downloads and parses that file through ResponseParser into
 * DetailInfo records. For each record it sends a 520005 request and turns the returned remote file
 * name into a DownloadListDetail, whose target name encodes the transaction fields joined by
 * underscores. Any empty lookup aborts the whole task with a ReceiptException, so no partial list
 * is returned.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt;

import static kd.ebg.receipt.banks.ynhtb.dc.constants.YnhtbDcConstants.RECEIPTSEPERATOR;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ynhtb.dc.service.receipt.api.YnthbBankReceiptDwonloadRequestImpl;
import kd.ebg.receipt.banks.ynhtb.dc.service.receipt.api.YnthbBankReceiptNameRequestImpl;
import kd.ebg.receipt.banks.ynhtb.dc.service.receipt.utils.RequestPacker;
import kd.ebg.receipt.banks.ynhtb.dc.service.receipt.utils.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl  extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Set by init at the start of each doBiz call.
     */
    public DownloadListDetailService downloadListDetailService;//Spring获取的对象
    public DownloadTaskService downloadTaskService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // Accepts only tasks in PROCESSING status. A null request or a null status yields false.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status.intValue() != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();
        DownloadListTask task = downloadTaskService.findById(taskId);
        List<DownloadListDetail> detailList = new ArrayList<>(16);

        String accNo = task.getAccNo();
        LocalDate transDate = task.getTransDate();
        task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bankLoginID = EBContext.getContext().getBankLoginID();
        DownloadListDetail detail = null;
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLoginID);
        loginProperties.getIp();
        loginProperties.getPort();
        // This comm config is built from the task's own bank login ID, not from the login ID held
        // in the context above.
        YNHTBDCCommConfig config= EBConfigBuilder.getInstance().buildConfig(YNHTBDCCommConfig.class, task.getBankLoginId());
        String corpId=config.getCorpId();
        /****************查询明细文件名*****************************/
        //1.Request
        String request = RequestPacker.getSelDetailRequestXml(corpId, accNo, transDate, transDate);
        logger.info("红塔银行查询明细文件名请求报文：\n" + request);
        //2.Response
        IBankReceipt ynthbBankDetailRequest = new YnthbBankReceiptNameRequestImpl();
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().requestStr(request).accNo(accNo).transDate(transDate).build();
        BankReceiptResponseEB ynthbBankDetailResponseEB = ynthbBankDetailRequest.doBiz(bankReceiptRequest);
        String response = (String) ynthbBankDetailResponseEB.getData();
        logger.info("红塔银行查询明细文件名请响应报文：\n" + response);
        // The parsed response is a flat map. Only its TotalNum and FileName keys are read here.
        Map<String, String> result = ResponseParser.parse(response);
        //3.Parser
        String totalNum = result.get("TotalNum");
        String fileName = result.get("FileName");
        logger.info("红塔银行获取到明细文件名数量{}笔，文件名称：{}", totalNum, fileName);
        // A missing file name, a missing count or a count of "0" all mean no transactions. The
        // error joins two localized parts: one naming the account and one naming the date as
        // yyyyMMdd.
        if (EBGStringUtils.isEmpty(fileName) || EBGStringUtils.isEmpty(totalNum) || "0".equals(totalNum)) {
            //没有对应的文件
            String dateStr=transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            throw new ReceiptException(String.format(ResManager.loadKDString("查询明细文件名结果为空，账号%s","BankReceiptFetchListImpl_5","ebg-receipt-banks-ynhtb-dc", new Object[0]),accNo)+
                                         String.format(ResManager.loadKDString("在%s不存在交易", "BankReceiptFetchListImpl_6", "ebg-receipt-banks-ynhtb-dc", new Object[0]),dateStr));
        }
        //下载明细文件
        List<DetailInfo> detailInfoList = ResponseParser.fileDownloadAndParse(task, fileName);
        for (DetailInfo detailInfo : detailInfoList) {
            //下载电子回单
            /*****************单笔结算回单下载信息查询520005********************/
            //1.Request
            String time = detailInfo.getTransDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Integer serial = detailInfo.getSerialNo();
            request = RequestPacker.get520005RequestXml(corpId, detailInfo.getAccNo(), time, serial.toString(),detailInfo.getKdFlag(),detailInfo.getReversed1());
            logger.info("红塔银行单笔收付回单下载(520005)请求报文：\n{}", request);
            //2.Response
            IBankReceipt ynthbBankReceiptDownloadRequest = new YnthbBankReceiptDwonloadRequestImpl();
            // The wrapper carries the task's account and date, not the record's, while the XML
            // uses the record's account.
            bankReceiptRequest = BankReceiptRequest.builder().requestStr(request).accNo(accNo).transDate(transDate).build();
            BankReceiptResponseEB ynthbBankReceiptNameResponseEB = ynthbBankReceiptDownloadRequest.doBiz(bankReceiptRequest);
            response = (String) ynthbBankReceiptNameResponseEB.getData();
            logger.info("红塔银行单笔收付回单下载(520005)响应报文：\n{}", response);
            //3.Parser
            Map<String, String> fileResult = ResponseParser.parse(response);
            // This remote name becomes the fileLink that BankReceiptDownloadImpl fetches over
            // SFTP.
            String receiptFileName = fileResult.get("FileName");
            if (!EBGStringUtils.isEmpty(receiptFileName)) {
                // The name is built as account, ISO date, serial, debit amount, kdFlag and
                // reversed1, joined by "_", plus ".pdf". For example, account 123, serial 7 and
                // amount 100.50 give "123_<yyyy-MM-dd>_7_100.50_<kdFlag>_<reversed1>.pdf".
                // toPlainString keeps the amount out of exponent form, so 1E+2 prints as 100.
                // YnhtbDcFileParser reads these parts back by position.
                String newFileName = accNo + RECEIPTSEPERATOR + transDate + RECEIPTSEPERATOR + detailInfo.getSerialNo() + RECEIPTSEPERATOR + detailInfo.getDebitAmount().toPlainString() + RECEIPTSEPERATOR + detailInfo.getKdFlag() + RECEIPTSEPERATOR + detailInfo.getReversed1() + ".pdf";
                detail = new DownloadListDetail();
                detail.setFileLink(receiptFileName);
                detail.setFileName(newFileName);
                detailList.add(detail);
            } else {
                // One missing file name throws and discards every detail collected so far.
                throw new ReceiptException(String.format(ResManager.loadKDString("红塔银行单笔收付回单下载(520005)失败，%1$s-%2$s", "BankReceiptFetchListImpl_7", "ebg-receipt-banks-ynhtb-dc", new Object[0]), detailInfo.getAccNo(), detailInfo.getTransDate()));
            }
        }
        // The details keep the order in which the records came from the detail file.
        return BankReceiptHandleResponseEB.success(detailList);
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
        // Of the three descriptor methods, only this one returns text.
        return ResManager.loadKDString("获取电子回单文件列表", "BankReceiptFetchListImpl_4", "ebg-receipt-banks-ynhtb-dc", new Object[0]);
    }
}
