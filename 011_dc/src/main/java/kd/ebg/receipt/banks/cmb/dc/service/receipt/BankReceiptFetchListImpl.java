/*
 * Builds the list of receipt files for one CMB account and transaction date, for tasks in
 * PROCESSING status. doBiz first asks the bank to generate receipts through BankReceiptImpl, then
 * polls either the SFTP directory or the bank_login API. It measures the total size of files whose
 * names start with an account_date prefix twice, ten seconds apart, until the total is stable or
 * zero. Matching names become DownloadListDetail rows holding the remote name as link and a
 * normalised target name, which the download step later reads. An empty list ends the task with a
 * ReceiptException.
 */
package kd.ebg.receipt.banks.cmb.dc.service.receipt;

import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cmb.dc.service.CMBDCCommConfig;
import kd.ebg.receipt.banks.cmb.dc.service.receipt.api.BankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.framework.conf.IParameter;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.util.StringUtils;

/**
 * 获取招行回单文件列表
 **/
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements
        IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Semicolon-separated receipt type codes; doBiz sets it from CMBDCCommConfig before
     * sendAndReceiveReceipt reads it, so that call order must be kept.
     */
    private String reciptTypeList;
    public DownloadListDetailService downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);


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

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        long taskId = request.getTaskId();
        String customId = EBContext.getContext().getCustomID();
        ChannelSftp sftp = null;
        String clientId = null;
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo,
                LocalDateUtil.formatDate(transDate));
        BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        String sftp_path = ftpProperties.getFtpPath();
        // An empty or blank configured path falls back to the SFTP root "/".
        sftp_path = StringUtils.hasText(sftp_path) ? sftp_path : "/";
        String frontProxyPath = ftpProperties.getFrontProxyPath();

        IParameter parameter = EBContext.getContext().getParameter();
        // The bank parameter LGNNAM is passed as clientId in every generation request.
        clientId = parameter.getBankParameter("LGNNAM");

        CMBDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CMBDCCommConfig.class, bankLoginId);
        reciptTypeList = config.getReceiptTypeList();

        List<DownloadListDetail> result = new ArrayList<>(16);
        DownloadListDetail detail = null;
        // Default prefix uses the compact date, e.g. account 123 matches names starting with
        // "123_" followed by yyyyMMdd.
        String date = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDate + "\n");
        // Generation requests go out before polling starts, so the files being measured below are
        // the ones this call asked for.
        sendAndReceiveReceipt(accNo, transDate, clientId);
        String matchString = accNo + "_" + date;

        // For pdf format the prefix switches to the dashed date, e.g. account 123 then matches
        // "123_" followed by yyyy-MM-dd.
        if (Objects.equals(config.getCmb_receipt_format(), "pdf")) {
            String dataStr = transDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            date = dataStr;
            matchString = accNo + "_" + dataStr;
        }
        boolean flag = true;
        List<String> fileList = new ArrayList<>(16);
        try {
            // In sftp mode one channel is fetched once and reused by every listing in the loop.
            synchronized (this) {
                if (ftpProperties.getReceiptAchieveWay().equals("sftp")) {
                    if (SFTPUtils.getInstance().isAbort(sftp)){
                        sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
                    }
                }
            }
            //循环等待，直到数据取完为止
            while (flag) {
                try {
                    //第一次获取匹配文件的总大小
                    long dataSize = 0;
                    long curDataSize = 0;
                    if (ftpProperties.getReceiptAchieveWay().equals("sftp")) {
                        Vector ls;
                        synchronized (this) {
                            ls = SFTPUtils.getInstance().listFiles(sftp_path, sftp);
                        }
                        dataSize = getDataSize(matchString, ls);
                    } else if (ftpProperties.getReceiptAchieveWay().equals("bank_login")){
                        dataSize = getDataSize(matchString, accNo, transDate);
                    }
                    wait(10000);
                    //等待10s后再次获取匹配文件的总大小
                    if (ftpProperties.getReceiptAchieveWay().equals("sftp")) {
                        Vector ls;
                        synchronized (this) {
                            ls = SFTPUtils.getInstance().listFiles(sftp_path, sftp);
                        }
                        curDataSize = getDataSize(matchString, ls);
                    } else if (ftpProperties.getReceiptAchieveWay().equals("bank_login")){
                        curDataSize = getDataSize(matchString, accNo, transDate);
                    }
                    //两次请求获取的数据一致，表示回单列表已获取完
                    if (curDataSize == 0 || (curDataSize > 0 && curDataSize == dataSize)) {
                        if (ftpProperties.getReceiptAchieveWay().equals("sftp")) {
                            Vector ls;
                            synchronized (this) {
                                ls = SFTPUtils.getInstance().listFiles(sftp_path, sftp);
                            }
                            // A fresh listing is taken and filtered the same way as getDataSize:
                            // files only, and only names with the prefix.
                            for (Object l : ls) {
                                ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) l;
                                if (!file.getAttrs().isDir()) {
                                    //获取指定前缀的文件
                                    if (file.getFilename().startsWith(matchString)) {
                                        fileList.add(file.getFilename());
                                    }
                                }
                            }
                        } else if (ftpProperties.getReceiptAchieveWay().equals("bank_login")){
                            fileList = getFileByName(matchString, accNo, transDate);
                        }
                        logger.info("找到文件列表：" + fileList);
                        flag = false;
                        // With flag now false, continue leaves the loop.
                        continue;
                    }
                    flag = true;
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    String msg = String.format(ResManager.loadKDString("扫描目录下文件出错：%s", "BankReceiptFetchListImpl_3", "ebg-receipt-banks-cmb-dc", new Object[0]), e.getMessage());
                    throw new ReceiptException(msg, e);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new ReceiptException(e);
        } finally {
            // The channel is closed on every exit from the polling block, normal or failing.
            SFTPUtils.getInstance().close(sftp);
        }
        if (fileList.size() > 0) {
            for (String fileName : fileList) {
                // A four-part name has its second part cut at the first "-", e.g. "A_B-C_D_E"
                // becomes "A_B_D_E"; other names are used unchanged.
                String[] temp = fileName.split("_");
                String newFileName = "";
                if (temp.length == 4) {
                    date = temp[1].split("-")[0];
                    newFileName = temp[0] + "_" + date + "_" + temp[2] + "_" + temp[3];
                } else {
                    newFileName = fileName;
                }

                detail = new DownloadListDetail();
                detail.setFileName(newFileName);
                detail.setFileLink(fileName);
                logger.info("任务(" + accNo + "_" + transDate + ")获取到招行文件名：" + fileName);
                result.add(detail);
            }
        }
        // An empty list is an error, so the task fails here instead of reaching the download step
        // with nothing to fetch.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-cmb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * API mode: a new helper per call returns the names that match the prefix for this account and
     * date.
     */
    private List<String> getFileByName(String matchString, String accNo, LocalDate transDate) {
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.getFileByName(matchString);
    }


    /**
     * API-mode counterpart of the listing overload, returning the matched file size that the
     * helper reports for the prefix.
     */
    private long getDataSize(String matchString, String accNo, LocalDate transDate) {
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.getFileSize(matchString);
    }

    /**
     * Sums the sizes of plain files whose names start with matchString; directories are skipped
     * and no match gives 0.
     */
    private long getDataSize(String matchString, Vector ls) {
        long dataSize;
        dataSize = 0;
        for (Object l : ls) {
            ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) l;
            //跳过文件夹
            if (!file.getAttrs().isDir()) {
                //获取指定前缀的文件
                if (file.getFilename().startsWith(matchString)) {
                    long size = file.getAttrs().getSize();
                    dataSize += size;
                }
            }
        }
        return dataSize;
    }


    /**
     * Each configured code gets two requests, first with rrcflg "1" and then with "2", e.g. "X;Y"
     * sends four requests. Without codes, the pair is sent once with no code entry.
     */
    private void sendAndReceiveReceipt(String accNo, LocalDate date, String clientId) {
        //配置了回单类型时按类型逐个请求
        if (reciptTypeList != null && reciptTypeList.length() > 0) {
            String[] codes = reciptTypeList.split(";");
            for (int i = 0; i < codes.length; i++) {
                Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(8);
                paramsMap.put("code", codes[i]);
                paramsMap.put("rrcflg", "1");
                paramsMap.put("clientId", clientId);
                BankReceiptRequest request = BankReceiptRequest.builder().accNo(accNo).transDate(date).paramsMap(paramsMap).build();
                IBankReceipt iBankReceipt = new BankReceiptImpl();
                iBankReceipt.doBiz(request);

                // The same map is changed in place and set again, so the second request differs
                // from the first only in rrcflg.
                paramsMap.put("rrcflg", "2");
                request.setParamsMap(paramsMap);
                iBankReceipt.doBiz(request);
            }
        }
        else {
            Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(8);
            paramsMap.put("rrcflg", "1");
            paramsMap.put("clientId", clientId);
            BankReceiptRequest request = BankReceiptRequest.builder().accNo(accNo).transDate(date).paramsMap(paramsMap).build();
            IBankReceipt iBankReceipt = new BankReceiptImpl();
            iBankReceipt.doBiz(request);

            paramsMap.put("rrcflg", "2");
            request.setParamsMap(paramsMap);
            iBankReceipt.doBiz(request);
        }
    }

    /**
     * Sleeps the given number of milliseconds; an interrupt is only logged and the method returns
     * early, so polling goes on.
     */
    private void wait(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
        }
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // Business code naming this handler step.
        return "CMB_BankReceiptFetchList";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取招行回单文件列表", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-cmb-dc", new Object[0]);
    }
}
