/*
 * Builds, for one receipt download task, the list of DownloadListDetail entries naming the bank
 * receipt files to fetch next. doBiz loads the task and takes one of three paths. For today's date
 * it queries transaction details with CQRA10 and asks for each receipt with CMRA76. In non-push
 * mode it looks for an already delivered zip package over SFTP or the bank-login channel, and
 * otherwise asks GetBankReceiptFileNameImpl for a package name. In push mode it reuses PDFs in the
 * bak directory, or else downloads and unzips the daily zip and moves the matching PDFs into bak.
 * The services used by doBiz are filled in by init, which doBiz calls itself before anything else.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.StringUtils;
import kd.ebg.receipt.banks.abc.dc.service.receipt.api.GetBankReceiptFileNameImpl;
import kd.ebg.receipt.banks.abc.dc.service.receipt.api.SendRequestImpl;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.AcntNumberHelper;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.FileInfo;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.PDFFilter;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.ReceiptFileConvertUtils;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.ReceiptPacker;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.ReceiptParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.CurrencyUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 远程获取银行回单文件清单
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    /**
     * One logger shared by every instance of this handler.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Null until init runs; init fetches it from the Spring context on every call.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    /**
     * Looks both services up from the Spring context on each call, so the fields always hold the
     * current beans; doBiz depends on this before it calls downloadTaskService.findById.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }


    /**
     * 银行回单任务执行阶段
     * 1： 进行中  执行该具体的业务代码
     * <p>
     * 2： 任务结束阶段或等待阶段，暂不需要业务代码处理
     *
     * @param request
     * @return
     * @see TaskStatus
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status never matches, so this handler is skipped rather than
        // failing.
        if (request == null) {
            return false;
        }
        //任务状态typeID
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Only tasks whose status id equals PROCESSING are handled; waiting or finished tasks
        // return false, so doBiz runs only for work in progress.
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;

    }


    /**
     * 这里做主活，就是获取文件清单
     *
     * @param request
     * @return
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Must come first: downloadTaskService is read on the next lines and is null until init
        // assigns it.
        this.init(request);
        String bankLoginId = request.getBankLoginId();
        long taskId = request.getTaskId();
        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);

        //获取回单下载方式-总分
        AbcDcCommonConfig commonConfig = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class, bankLoginId);
        // The push flag is on only when the config value is exactly the string "true"; equals is
        // case sensitive, so "TRUE" or any other text selects non-push mode.
        boolean isPushed = commonConfig.getAbcPushMode().equals("true");

        // Placeholder only; every branch below replaces it with the list that branch builds.
        List<DownloadListDetail> result = new ArrayList<DownloadListDetail>(16);

        //判断交易日期是否为当前日期
        boolean isToday = downloadListTask.getTransDate().isEqual(LocalDate.now());
        if (isToday) {
            result = doJob_todayProxyMode(downloadListTask);//当日回单
        } else if (!isPushed) {
            result = doJob_proxyMode(downloadListTask);//非推送模式
        } else {
            result = doJob_pushMode(downloadListTask);//总分推
        }

        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 农行获取当天回单文件清单逻辑：
     * 1、发送cqra10接口获取交易明细文件
     * 2、解析明细文件，获取日志号、对方账号、交易金额字段拼接文件名
     * 3、发送CMRA76接口下载电子回单文件
     *
     * @param task
     * @return
     */
    public List<DownloadListDetail> doJob_todayProxyMode(DownloadListTask task) {
        // BASIC_ISO_DATE yields eight digits, year then month then day with no separators; the
        // same string goes into both requests and into the built file names.
        String transDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        //获取配置项
        AbcDcCommonConfig commonConfig = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class, task.getBankLoginId());
        String corpNo = commonConfig.getCorpNo();
        String opNo = commonConfig.getOpNo();
        String charset = commonConfig.getCharset();
        // The account is looked up by number within the current EBContext custom ID; its area code
        // and its currency converted to the bank's code feed the CQRA10 request.
        BankAcnt mainAcnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(task.getAccNo(), EBContext.getContext().getCustomID());
        String dbProv = AcntNumberHelper.getAreaCodeByAcnt(mainAcnt);
        String currency = mainAcnt.getCurrency();
        String bankCurrency = CurrencyUtils.convert2Bank(currency);
        List<DownloadListDetail> detailList = new ArrayList<DownloadListDetail>(16);
        // The normalized acntNo is used in both requests and in the file names, while the raw task
        // account is used for the lookup above and for the CQRA10 request wrapper.
        String acntNo = ReceiptFileConvertUtils.fixAccNoTo15Or19(task.getAccNo());
        String detailRequest = ReceiptPacker.detailRequestPack("CQRA10", corpNo, opNo, dbProv, acntNo, transDate, charset, bankCurrency);
        logger.info("农行查询交易明细请求：CQRA10 \n" + detailRequest);
        BankReceiptRequest request = BankReceiptRequest.builder().accNo(task.getAccNo()).transDate(task.getTransDate()).requestStr(detailRequest).build();
        IBankReceipt iBankReceipt = new SendRequestImpl();
        BankReceiptResponseEB receiptResponseEB = iBankReceipt.doBiz(request);
        String detailResponse = (String) receiptResponseEB.getData();
        logger.info("农行查询交易明细响应：CQRA10 \n" + detailResponse);
        // Each FileInfo supplies the journal number, counterpart account, amount and province that
        // are used below to build the CMRA76 request and the file name.
        List<FileInfo> fileInfos = ReceiptParser.detailResponseParser(task, detailResponse);
        // Counts consecutive empty answers for the current entry only; it is reset to zero after
        // each success.
        int count = 0;
        // A single SendRequestImpl is reused for every CMRA76 call in the loop.
        IBankReceipt sendRequestImpl = new SendRequestImpl();
        // The index can be decremented inside the body, so one entry may be requested several
        // times.
        for (int i = 0; i < fileInfos.size(); i++) {
            FileInfo info = fileInfos.get(i);
            //获取日志号
            String trJrn = info.getTrJrn();
            logger.info("回单日志号" + trJrn);
            String oppAccNo = info.getOppAccNo();
            logger.info("回单对方账号" + oppAccNo);
            String amt = info.getAmt();
            logger.info("回单交易金额" + amt);
            String todayReceiptRequest = ReceiptPacker.todayReceiptRequestPack("CMRA76", corpNo, opNo, acntNo, transDate, charset, info);
            logger.info("农行回单下载请求：CMRA76 \n" + todayReceiptRequest);
            BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().requestStr(todayReceiptRequest).accNo(acntNo).transDate(task.getTransDate()).build();
            BankReceiptResponseEB todayResponseEB = sendRequestImpl.doBiz(bankReceiptRequest);
            String todayReceiptResponse = (String) todayResponseEB.getData();
            logger.info("农行回单下载响应：CMRA76 \n" + todayReceiptResponse);
            //1.解析CMRA76响应得到的文件链接
            String batchFileName = "";
            // A parse failure skips this entry with no retry, so that receipt is simply missing
            // from the result.
            try {
                batchFileName = ReceiptParser.todayReceiptResponseParse(todayReceiptResponse, charset);
            } catch (Exception e) {
                logger.error("当日回单下载异常-CMRA76接口响应异常信息：" + e.getMessage());
                continue;
            }
            // An empty file name triggers a retry. The first five empty answers raise count to 5,
            // each followed by a 10 second sleep and another request. A sixth empty answer finds
            // count at 5 and throws, which discards every entry collected so far.
            if (null == batchFileName || "".equals(batchFileName)){//2.1 获取重试机制
                logger.info("农行CMRA76返回空文件名 账号：" + acntNo + "日期：" + transDate + "日志号：" + trJrn + "的回单任务的重置重试次数为" + count);
                if (count >= 5) {//2.2判断重试次数，若多次获取不到，抛出异常
                    count = 0;
                    logger.info("重置重试次数清零" + count);
                    throw new ReceiptException(ResManager.loadKDString("电子回单下载下载失败后重试 5 次后依旧报错【你的主机中的软件中止了一个已建立的连接】，请咨询银行报错原因", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-abc-dc"));
                }
                count++;
                logger.info("第"+count+"次下载失败，等待重新下载");
                try {
                    //若未下载到文件，线程睡眠10s，重新下载
                    Thread.sleep(10*1000);
                    // Cancels the loop's i++ so the same FileInfo is requested again after the
                    // sleep.
                    i--;
                } catch (InterruptedException e) {
                    // An interrupted sleep aborts the whole listing with a ReceiptException that
                    // wraps the cause.
                    throw new ReceiptException(String.format(ResManager.loadKDString("睡眠失败：%s", "BankReceiptFetchListImpl_9","ebg-receipt-banks-abc-dc"), e.getMessage()), e);
                }
            }else {//3.创建明细类
                //重置重试计数器
                count = 0;
                // Naming follows getPushWay, a separate setting from getAbcPushMode, which chose
                // the branch in doBiz.
                boolean isPushedFromMaster = commonConfig.getPushWay().equals("true");
                StringBuilder fileName = new StringBuilder();
                //非推模式的文件命名格式 {账号}-{交易日期}-{日志号}.pdf
                if (isPushedFromMaster) {//推模式的文件命名格式：分行代码_交易日期_账号_日志号_对方账号_交易金额_日志号.pdf
                    fileName.append(info.getProv()).append("_");
                    fileName.append(transDate).append("_");
                    fileName.append(acntNo).append("_");
                    fileName.append(trJrn).append("_");
                    fileName.append(oppAccNo).append("_");
                    BigDecimal amount = new BigDecimal(amt);
                    amount= amount.abs();
                    fileName.append(amount.toPlainString()).append("_");
                    fileName.append(trJrn);
                    fileName.append(".pdf");
                } else {
                    // Example: account A, date D and journal J give the name A-D-J.pdf.
                    fileName.append(acntNo).append("-");
                    fileName.append(transDate).append("-");
                    fileName.append(trJrn);
                    fileName.append(".pdf");
                }
                String newFileName = fileName.toString();
                DownloadListDetail detail = new DownloadListDetail();
                // The link is the name returned by CMRA76, while the name is the one built
                // locally, so the two differ for the same detail.
                detail.setFileLink(batchFileName);
                //详情的下载文件名称
                detail.setFileName(newFileName);
                detailList.add(detail);
            }
        }
        return detailList;
    }


    /**
     * 农业银行，根据交易日期和账号获取回单文件清单，返回回单总包文件名
     *
     * @param task
     * @return
     */
    private List<DownloadListDetail> doJob_proxyMode(DownloadListTask task) {
        String bankLogin = task.getBankLoginId();
        // The date is formatted by LocalDateUtil, and the same string is the substring matched
        // against package names below.
        String transDate = LocalDateUtil.formatDate(task.getTransDate());
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        String ftpPath = bankFtpProperties.getFtpPath();
        // A blank configured path falls back to the root directory "/".
        ftpPath = StringUtils.hasText(ftpPath) ? ftpPath : "/";
        List<DownloadListDetail> detailList = new ArrayList<DownloadListDetail>(16);
        boolean existed = false;
        String batchFileName = "";
        ChannelSftp sftp = null;
        //通过sftp查询回单批量文件是否已经被推送到平台了
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            try {
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp();
                }
                if (sftp == null) {
                    throw new ReceiptException(ResManager.loadKDString("建立sftp连接失败", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-abc-dc"));
                }
                // Any entry ending in .zip whose name contains the date string counts as the
                // package; if several match, the last one listed wins.
                Vector vector = sftp.ls(ftpPath);
                if (Objects.nonNull(vector) && vector.size() > 0) {
                    for (Object o : vector) {
                        ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) o;
                        if (file.getFilename().endsWith(".zip") && file.getFilename().contains(transDate)) {
                            existed = true;
                            batchFileName = file.getFilename();
                        }
                    }
                }
            } catch (SftpException e) {
                logger.error(e.getMessage());
            } finally {
                // The connection is closed in finally, so it is released whether the listing
                // succeeded or failed.
                SFTPUtils.getInstance().close(sftp);
            }

        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
            // Matches by date and ".zip" through BankReceiptApiUtil, then rechecks both conditions
            // locally; the last matching name wins.
            List<String> tempFiles = getFileByName(transDate, task.getAccNo(), task.getTransDate(), ".zip");
            if (tempFiles != null && tempFiles.size() != 0) {
                for (String tempFileName : tempFiles) {
                    if (tempFileName.endsWith(".zip") && tempFileName.contains(transDate)) {
                        existed = true;
                        batchFileName = tempFileName;
                    }
                }
            }
        }
        // The package name serves as both name and link. Each branch adds exactly one detail, so
        // this method always returns a single entry.
        if (existed) {//若检测到已经推送总包，则不发送回单文件请求 CMRA25
            logger.info("检测到已经推送总包，不发送请求：CMRA25");
            DownloadListDetail detail = new DownloadListDetail();
            //下载文件名称
            detail.setFileName(batchFileName);
            detail.setFileLink(batchFileName);
            detailList.add(detail);
        } else {//若未检测到推送回单包，则发送产生文件名请求 CMRA25
            // The request carries only the raw account and the date; the data returned by
            // GetBankReceiptFileNameImpl is taken as the package name.
            BankReceiptRequest request = BankReceiptRequest.builder().accNo(task.getAccNo()).transDate(task.getTransDate()).build();
            IBankReceipt iBankReceipt = new GetBankReceiptFileNameImpl();
            BankReceiptResponseEB receiptResponseEB = iBankReceipt.doBiz(request);
            batchFileName = (String) receiptResponseEB.getData();
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(batchFileName);
            detail.setFileLink(batchFileName);
            detailList.add(detail);
        }
        return detailList;
    }

    /**
     * 根据文件名，获取文件列表
     *
     * @param matchString
     * @param accNo
     * @param transDate
     * @param suffix
     * @return
     */
    private List<String> getFileByName(String matchString, String accNo, LocalDate transDate, String suffix) {
        // A new BankReceiptApiUtil is built for the account and date on each call; it does the
        // name and suffix matching.
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.getFileByName(matchString, suffix);
    }


    /**
     * 根据账号和交易日期获取回单明细文件清单
     * 先去bak目录找文件，若找不到则下载总包并解压
     * 非总行推送时，需先检查ok文件是否存在，才能开始下载总包
     *
     * @param task
     * @return
     */
    private List<DownloadListDetail> doJob_pushMode(DownloadListTask task) {
        String bankLogin = task.getBankLoginId();
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        String ftpPath = bankFtpProperties.getFtpPath();
        ftpPath = StringUtils.hasText(ftpPath) ? ftpPath : "/";
        AbcDcCommonConfig commonConfig = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class, bankLogin);
        // When true, unzipped PDFs are looked for in a per-account subfolder, and the ok-file
        // check is skipped.
        boolean isPushedFromMaster = commonConfig.getPushWay().equals("true");
        List<DownloadListDetail> detailList = new ArrayList<DownloadListDetail>();
        //压缩包名字
        String fileName = "";
        String transDateStr = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String accNo = task.getAccNo();
        //将账号转换为15位或19位格式
        accNo = ReceiptFileConvertUtils.fixAccNoTo15Or19(accNo);
        boolean flag = false;
        //先去bak目录下寻找需要下载的文件
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), task.getAccNo(), transDateStr);
        File bakFile = FileCommonUtils.getFileByPath(bakPath);
        // The same filter selects PDFs in the bak folder and in the unzipped package.
        PDFFilter fitler = new PDFFilter(accNo, transDateStr, "pdf");
        // If bak already holds matching PDFs, only their names are returned, with no link, and no
        // network access happens. After a successful download the files moved below make later
        // runs for the same account and date end here.
        if (bakFile.exists()) {
            File[] files = bakFile.listFiles(fitler);
            if (files != null && files.length > 0) {
                for (File file : files) {
                    DownloadListDetail detail = new DownloadListDetail();
                    detail.setFileName(file.getName());
                    detailList.add(detail);
                }
                //在bak目录下找到了文件就直接返回了
                return detailList;
            }
        }

        //未找到文件时，
        String tempPath = FileStorageUtil.getFileBakPath(task.getBankVersionId()) + File.separator + transDateStr;

        //回单文件批量数据
        if (!flag) {
            ChannelSftp sftp = null;
            detailList = new ArrayList<DownloadListDetail>(16);
            List<File> fileList = new ArrayList<>(16);
            try {
                //检查总包ok文件是否推送完成
                String okFile = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE) + ".ok";
                if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                    if (SFTPUtils.getInstance().isAbort(sftp)) {
                        sftp = SFTPUtils.getInstance().getSftp();
                    }
                    if (sftp == null) {
                        throw new ReceiptException(ResManager.loadKDString("建立sftp连接失败", "BankReceiptFetchListImpl_2", "ebg-receipt-banks-abc-dc"));
                    }
                    // In master-push mode this full listing of ftpPath is the one scanned for
                    // zips; otherwise it is replaced by the narrower listings below.
                    Vector vector = sftp.ls(ftpPath);
                    // Without the ok marker the method throws. The catch below rewraps that error,
                    // so the task fails and does not fall back to another source.
                    if (!isPushedFromMaster) {
                        //先检查ok文件是否存在
                        vector = SFTPUtils.getInstance().listFile(ftpPath, okFile, sftp);
                        if (Objects.isNull(vector) || vector.size() == 0) {
                            throw new ReceiptException(String.format(ResManager.loadKDString("未检查到%s文件，回单文件尚未完成推送", "BankReceiptFetchListImpl_13", "ebg-receipt-banks-abc-dc"), okFile));
                        }
                        //若ok文件被推送，则下载总包（ok文件和总包同时被推送）
                        String zipFile = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE) + ".zip";
                        // Once the marker is present, only the entry named by the date plus ".zip"
                        // is listed.
                        vector = SFTPUtils.getInstance().listFile(ftpPath, zipFile, sftp);
                    }
                    // Each zip whose name contains the date is downloaded to tempPath and passed
                    // to handleFiles. handleFiles replaces fileList rather than adding to it, so
                    // with several zips only the last non-empty set of PDFs survives.
                    if (Objects.nonNull(vector) && vector.size() > 0) {  //若总包被推送，则下载下来
                        for (Object o : vector) {
                            ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) o;
                            fileName = file.getFilename();
                            if (fileName.endsWith(".zip") && fileName.contains(transDateStr)) {
                                flag = SFTPUtils.getInstance().downloadSingleFile(ftpPath, fileName, tempPath, sftp);
                                //检查是否已下载完成
                                handleFiles(task, detailList, fileName, transDateStr, accNo, flag, fitler, tempPath, isPushedFromMaster, fileList);
                            }
                        }
                    }
                } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                    // Both lookups on this channel match on the date string with the raw task
                    // account, while the downloader below is built with the normalized accNo.
                    if (!isPushedFromMaster) {
                        //先检查ok文件是否存在
                        List<String> okFiles = getFileByName(transDateStr, task.getAccNo(), task.getTransDate(), ".ok");
                        if (okFiles == null || okFiles.size() == 0) {
                            throw new ReceiptException(String.format(ResManager.loadKDString("未检查到%s文件，回单文件尚未完成推送", "BankReceiptFetchListImpl_13", "ebg-receipt-banks-abc-dc"), okFile));
                        }
                    }

                    List<String> filenames = getFileByName(transDateStr, task.getAccNo(), task.getTransDate(), ".zip");
                    if (filenames != null && filenames.size() > 0) {
                        for (String filename : filenames) {
                            BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, task.getTransDate());
                            flag = bankReceiptApiUtil.downloadReceiptFile(filename, tempPath);//下载到tempPath的路径下去
                            //检查是否已下载完成
                            handleFiles(task, detailList, filename, transDateStr, accNo, flag, fitler, tempPath, isPushedFromMaster, fileList);
                        }
                    }
                }
                // Each collected PDF that still exists is moved into bakPath under its own name
                // and listed. The move result is only logged, and the detail is added even if the
                // move fails.
                for (File receiptFile : fileList) {
                    if (receiptFile.exists()) {
                        File againReceiptFile = FileCommonUtils.getFileByPath(receiptFile.getPath());
                        if (againReceiptFile.exists()) {
                            boolean isMove = FileCommonUtils.moveFile(receiptFile, bakPath, receiptFile.getName());
                            logger.info("移动到bak目录-{}-{}", receiptFile.getName(), isMove);
                            DownloadListDetail detail = new DownloadListDetail();
                            detail.setFileName(receiptFile.getName());
                            detailList.add(detail);
                        }
                    }
                }
            } catch (Exception e) {
                String msg = ErrorMsgUtil.getSFTPErrorMSG("", e.getMessage());
                logger.error("农行回单下载有误,", e);
                throw new ReceiptException(msg, e);
            } finally {
                // Runs on every exit from the try, including the bank_login branch where sftp was
                // never opened.
                SFTPUtils.getInstance().close(sftp);
            }
        }

        // Reaching here with nothing found is an error; the message uses the normalized account
        // and the date.
        if (detailList.size() == 0) {
            throw new ReceiptException(String.format(ResManager.loadKDString("未检查到银行账号[%1$s]在交易日期%2$s的回单文件", "BankReceiptFetchListImpl_14", "ebg-receipt-banks-abc-dc"), accNo, transDateStr));

        }
        return detailList;
    }

    /**
     * 处理文件
     *
     * @param task
     * @param detailList
     * @param fileName
     * @param transDateStr
     * @param accNo
     * @param zipFlag
     * @param fitler
     * @param tempPath
     * @param isPushedFromMaster
     * @param fileList
     */
    private void handleFiles(DownloadListTask task, List<DownloadListDetail> detailList, String fileName, String transDateStr, String accNo, boolean zipFlag, PDFFilter fitler, String tempPath, boolean isPushedFromMaster, List<File> fileList) {
        // Nothing happens unless the download reported success and the unzip succeeded; otherwise
        // the zip is left in tempPath and fileList keeps its previous contents.
        if (zipFlag) {
            if (GZFileUtils.unZipFiles(tempPath + File.separator + fileName, tempPath)) {
                logger.info("解压完毕...");
                //总包解压已完成
                String receiptPath = tempPath;
                // With master push, PDFs sit under a subfolder named by the normalized account;
                // otherwise they are read straight from tempPath.
                if (isPushedFromMaster) {
                    receiptPath = tempPath + File.separator + accNo;
                }
                File accFile = FileCommonUtils.getFileByPath(receiptPath);
                if (accFile.exists()) {
                    //accFile获取账户文件明细
                    File[] files = accFile.listFiles(fitler);//读取银行账号下某个日期的文件，名字过滤器
                    logger.info("农业银行-筛选到的回单文件数量：{}-{}-{}", files.length, accNo, transDateStr);
                    if (files.length > 0) {
                        // Clearing first means this package's PDFs replace, and are not added to,
                        // any files found in an earlier package.
                        fileList.clear();
                        fileList.addAll(Arrays.asList(files));
                    }
                    logger.info("获取账号文件明细完毕...{}", receiptPath);
                } else {
                    //如果未找到则按原始账号匹配
                    if (isPushedFromMaster) {
                        receiptPath = tempPath + File.separator + task.getAccNo();
                    }
                    File againAccFile = FileCommonUtils.getFileByPath(receiptPath);
                    if (againAccFile.exists()) {
                        //accFile获取账户文件明细
                        File[] files = againAccFile.listFiles(fitler);//读取银行账号下某个日期的文件，名字过滤器
                        logger.info("农业银行-筛选到的回单文件数量：{}-{}-{}", files.length, accNo, transDateStr);
                        if (files.length > 0) {
                            fileList.clear();
                            fileList.addAll(Arrays.asList(files));
                        }
                        logger.info("获取账号文件明细完毕...{}", receiptPath);
                    }
                }
                logger.info("农业银行-{}-筛选到的回单文件数量：{}", accNo, fileList.size());
                // The zip is deleted after unzipping whether or not any PDFs matched; the outcome
                // of the delete is only logged.
                boolean isDelete = FileCommonUtils.getFileByPath(tempPath + File.separator + fileName).delete();
                logger.info("农业银行-文件名称：{}-{}", fileName, isDelete);
                // When nothing matched, returning here only skips the final log line; the caller
                // then lists nothing from this package.
                if (fileList.isEmpty()) {
                    return;
                }
                logger.info("删除文件完毕...");
            }
        }
    }

    public boolean isBreak() {
        // Reads the bank login from the current EBContext rather than from a request, and returns
        // true exactly when getAbcPushMode is not the string "true".
        String bankLoginId = EBContext.getContext().getBankLoginID();
        boolean isPushed = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class, bankLoginId).getAbcPushMode().equals("true");
        if (!isPushed) {
            return true;
        }
        return false;
    }


    public String getDeveloper() {
        // No developer value is supplied; callers receive null.
        return null;
    }

    public String getBizCode() {
        // Fixed code under which this handler is identified.
        return "ABC_DC_BankReceiptFetchList";
    }


    public String getBizDesc() {
        // The description text is loaded through ResManager with its resource key and project, so
        // it follows the active language.
        return ResManager.loadKDString("获取农业银行公网版回单文件列表", "BankReceiptFetchListImpl_8", "ebg-receipt-banks-abc-dc");
    }
}
