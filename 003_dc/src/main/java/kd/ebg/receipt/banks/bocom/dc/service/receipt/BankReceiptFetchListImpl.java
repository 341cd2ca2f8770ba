/*
 * Builds the receipt file list for one download task. doBiz first returns whatever already sits in
 * the account's backup directory for the transaction date. Otherwise it fetches the customer-wide
 * total package over SFTP or through the bank-login API, unzips it, and then unzips the account
 * package found inside. The account package's summary text file is parsed into receipt entries,
 * and each referenced file is moved into the backup directory under its receipt name. The unpacked
 * folder and the account zip are then removed. The SFTP channel is closed in the finally block,
 * and an empty result is reported as an error.
 */
package kd.ebg.receipt.banks.bocom.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bocom.dc.service.receipt.info.BocomReceipt;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ConnectionException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.apache.commons.io.FileUtils;

/**
 * 获取回单文件列表
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Both services are filled by init from the Spring context at the start of every doBiz call,
     * and stay null before that.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }


    /**
     * Accepts only requests whose task status equals the PROCESSING id; a null request or null
     * status is rejected instead of raising.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) return false;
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
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        // The services must be resolved before findById below, so doBiz calls init itself.
        init(bankReceiptHandleRequest);

        long taskId = bankReceiptHandleRequest.getTaskId();
        ChannelSftp sftp = null;
        String sftp_path = "";
        DownloadListTask task = downloadTaskService.findById(taskId);  // 任务
        List<DownloadListDetail> result = new ArrayList<>(16);  // 返回的结果明细
        String accNo = task.getAccNo();  // 企业账户
        String transDateStr = LocalDateUtil.formatDate(task.getTransDate());
        LocalDate transDate = task.getTransDate();
        // 客户号
        String bankLoginId = EBContext.getContext().getBankLoginID();
        // The customer number is read for the login held in the current EBContext, while the FTP
        // settings below use the task's own bank login id.
        BocomDcCommonConfig bocomCommonConfig = EBConfigBuilder.getInstance().buildConfig(BocomDcCommonConfig.class, bankLoginId);
        String customNo = bocomCommonConfig.getCustomNo();
        // 查询日期
        String queryDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        // 文件名 总包
        String zipFileName = customNo + "_" + queryDate + ".zip";  // 客户号_日期.zip
        // Both names use the BASIC_ISO_DATE form yyyyMMdd: with customer C01, account A1 and date
        // string D, the total package is C01_D.zip and the account package inside it is A1_D.zip.
        String subZipName = accNo + "_" + queryDate + ".zip";// 账号_日期.zip
        // 获取ftp配置信息
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, task.getBankLoginId());
        try {
            // The receipt achieve way selects the transport: "sftp" opens a channel here,
            // "bank_login" uses the API further down, and any other value skips the download step.
            if(bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp(task.getBankLoginId());
                }
                sftp_path = bankFtpProperties.getFtpPath();
                sftp_path = EBGStringUtils.isNotEmpty(sftp_path) ? sftp_path : "/"; //  以根目录为基点
            }
            // The backup directory is per account and date and receives the final renamed
            // receipts; the batch directory is per date and receives the total package.
            String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo, transDateStr); // 子包存放的目录
            String batchPath = FileStorageUtil.getFileBatchBakPathByTransDate(task.getBankVersionId(), transDateStr);  // 总包存放的目录
            // 总包解压缩目录
            String batchUnZipPath = batchPath + File.separator + customNo + "_" + queryDate;
            File bakFile = FileCommonUtils.getFileByPath(bakPath);
            // Reruns reuse earlier results: every entry in the directory becomes a detail whose
            // link and name are both the stored file name, and the remote side is not contacted.
            if (bakFile.exists() && bakFile.listFiles().length > 0) {  // 备份目录已有文件则直接返回，不用再次取文件
                File[] files = bakFile.listFiles();
                for (File receiptFile : files) {
                    DownloadListDetail detail = new DownloadListDetail();
                    detail.setFileLink(receiptFile.getName());
                    detail.setFileName(receiptFile.getName());
                    detail.setTransDate(task.getTransDate());
                    result.add(detail);
                }
                return BankReceiptHandleResponseEB.success(result);
            }
            if (!checkFileExist(bakPath, subZipName)) {  // 子包不存在，则下载总包并解压缩
                if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                    String sftpPath = sftp_path + "/" + zipFileName;    // 远程文件路径
                    if(sftp!=null && EBGStringUtils.isNotEmpty(sftpPath)){
                        // If stat throws instead of returning null, the exception is wrapped by
                        // the catch below, so either way the task ends with a ReceiptException.
                        SftpATTRS sftpATTRS = sftp.stat(sftpPath);
                        if (sftpATTRS == null) {
                            throw new ReceiptException(String.format(ResManager.loadKDString("银行SFTP文件[%s]不存在，请检查：1、银行SFTP根目录是否绑定正确；2、确认银行是否已推送该文件", "BankReceiptFetchListImpl_18",
                                    "ebg-receipt-banks-bocom-dc", new Object[0]), zipFileName));
                        }
                        // The package is downloaded into batchPath, which is where the unzip step
                        // below expects to read it.
                        boolean flag = SFTPUtils.getInstance().downloadSingleFile(sftp_path, zipFileName, batchPath, sftp);
                        if (!flag) {
                            throw new ReceiptException(String.format(ResManager.loadKDString("总包文件[%s]下载失败，请检查交行SFTP目录是否存在该文件", "BankReceiptFetchListImpl_17",
                                    "ebg-receipt-banks-bocom-dc", new Object[0]), zipFileName));
                        }
                    }
                }else if(bankFtpProperties.getReceiptAchieveWay().equals("bank_login")){
                    // The API variant is built from the account and the transaction date, but it
                    // still fetches the customer-wide package name into batchPath.
                    BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo,transDate);
                    boolean flag = bankReceiptApiUtil.downloadReceiptFile(zipFileName, batchPath);
                    if (!flag) {
                        throw new ReceiptException(String.format(ResManager.loadKDString("总包文件[%s]下载失败，请检查交行前置机目录是否存在该文件", "BankReceiptFetchListImpl_19",
                                "ebg-receipt-banks-bocom-dc", new Object[0]), zipFileName));
                    }
                }
                // 解压总包到batchUnZipPath
                if (!GZFileUtils.unZipFiles(batchPath + File.separator + zipFileName, batchUnZipPath)) {
                    throw new ReceiptException(String.format(ResManager.loadKDString("总包文件[%s]解压缩失败", "BankReceiptFetchListImpl_20",
                            "ebg-receipt-banks-bocom-dc", new Object[0]), zipFileName));
                }
                // The total package is deleted once unpacked; the outcome is only logged and never
                // fails the task.
                boolean isDelete = FileCommonUtils.getFileByPath(batchPath + File.separator + zipFileName).delete();
                logger.info("文件名：{}，是否删除：{}", zipFileName, isDelete);
            }
            // 校验子包是否存在
            if (!checkFileExist(batchUnZipPath, subZipName)) {
                // If the total package contains no A1_D.zip for this account, there is nothing to
                // process and the task fails.
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件包[%s]不存在，银行未推送", "BankReceiptFetchListImpl_21",
                        "ebg-receipt-banks-bocom-dc", new Object[0]), subZipName));
            }
            // 子包解压缩目录
            String subFileDir = batchUnZipPath + File.separator + subZipName.replace(".zip", "");
            // A1_D.zip is unpacked into a sibling folder named A1_D.
            if (!GZFileUtils.unZipFiles(batchUnZipPath + File.separator + subZipName, subFileDir)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("子包文件[%s]解压缩失败", "BankReceiptFetchListImpl_23",
                        "ebg-receipt-banks-bocom-dc", new Object[0]), subZipName));
            }
            // 校验子包汇总文件
            File file = FileCommonUtils.getFileByPath(subFileDir + File.separator + subZipName.replace(".zip", ".txt"));  //后缀不一样
            // isFile already implies existence, so a directory with the summary's name is also
            // rejected.
            if (!file.isFile() || !file.exists()) {
                throw new ReceiptException(String.format(ResManager.loadKDString("子包汇总文件[%s]缺失，回单无法解析", "BankReceiptFetchListImpl_22",
                        "ebg-receipt-banks-bocom-dc", new Object[0]), subZipName.replace(".zip", ".txt")));
            }

            // 解析回单流水文件
            List<BocomReceipt> receipts = parse(subFileDir, subZipName, accNo);
            // 拷贝回单详情文件到备份目录
            for (BocomReceipt receipt : receipts) {
                // File names come from the summary text. resolveInDir throws for any name whose
                // path would leave the unpacked folder, such as ../x.
                File oldFile = resolveInDir(subFileDir, receipt.getFileName());
                // The return value is discarded. The call only checks that the receipt name stays
                // inside the backup directory before anything is moved there.
                resolveInDir(bakPath, receipt.getReceiptName());
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileLink(receipt.getFileName()); //下载回单文件所用,是个唯一的字符串,需要尽量拼全
                detail.setFileName(receipt.getReceiptName());
                detail.setTransDate(task.getTransDate());
                result.add(detail);
                // 将回单移动至备份目录
                if (!moveFile(oldFile, bakPath, receipt.getReceiptName())) {  //按照回单名称重命名
                    throw new ReceiptException(String.format(ResManager.loadKDString("回单文件[%s]移动至备份目录失败", "BankReceiptFetchListImpl_25",
                            "ebg-receipt-banks-bocom-dc", new Object[0]), receipt.getFileName()));
                }
            }
            //删除子包文件夹
            deleteDir(file.getParentFile());
            //删除子包zip
            boolean isDelete = FileCommonUtils.getFileByPath(batchUnZipPath + File.separator + subZipName).delete();
            logger.info("文件名：{}，是否删除：{}", subZipName, isDelete);
        } catch (Exception e) {
            // A ConnectionException keeps its own type. Every other exception, including the
            // ReceiptExceptions thrown above, is wrapped in a new ReceiptException.
            if(e instanceof ConnectionException) throw (ConnectionException) e;
            throw new ReceiptException(e);
        } finally {
            // 关闭sftp连接
            SFTPUtils.getInstance().close(sftp);
        }
        // This point is reached only after a fresh download, so a summary without receipt lines
        // ends here as an error.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptFetchListImpl_11",
                    "ebg-receipt-banks-bocom-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 在指定目录下定位文件，文件须位于该目录之内
     */
    private static File resolveInDir(String dir, String fileName) throws IOException {
        File target = FileCommonUtils.getFileByPath(dir + File.separator + fileName);
        // Canonical paths resolve .. segments and links. The trailing separator stops a sibling
        // such as /bak2 from passing as /bak. Example: dir /bak with name ../x.pdf canonicalises
        // to /x.pdf, which lacks the prefix /bak/, so a ReceiptException is thrown.
        String basePath = FileCommonUtils.getFileByPath(dir).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (fileName == null || !target.getCanonicalPath().startsWith(prefix)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单文件名[%s]无效", "BankReceiptFetchListImpl_24",
                    "ebg-receipt-banks-bocom-dc", new Object[0]), fileName));
        }
        return target;
    }

    /**
     * 校验文件是否存在
     *
     * @return true  文件存在
     * * false 文件不存在
     */
    private boolean checkFileExist(String filePath, String fileName) {
        // Any exception while building the path counts as absent. Only existence is tested, so a
        // directory with that name also counts as present.
        boolean flag = true;
        try {
            File file = FileCommonUtils.getFileByPath(filePath + File.separator + fileName);
            flag = file.exists();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * 移动一个文件 到指定文件夹下 并重命名
     *
     * @param file        需要移动的文件
     * @param newFilePath 新文件夹路径
     * @param newFileName 新文件名
     * @return 是否移动成功
     */
    public static boolean moveFile(File file, String newFilePath, String newFileName) {
        // renameTo can fail, for example across file systems, so two fallbacks follow. The target
        // path is rebuilt for each of them.
        boolean isSuccess = file.renameTo(FileCommonUtils.getFileByPath(newFilePath + File.separator + newFileName));
        File newNameFile = FileCommonUtils.getFileByPath(newFilePath + File.separator + newFileName);
        if (!isSuccess) {
            try {
                logger.error("rename方式文件移动失败：{} 尝试使用org.apache.commons.io.FileUtils.moveFile", file.getName());
                // If commons-io moveFile cannot move the file, for example because the target
                // already exists, it throws an IOException. That leaves isSuccess false, and doBiz
                // then aborts.
                FileUtils.moveFile(file, newNameFile);
                File newFile = FileCommonUtils.getFileByPath(newFilePath + File.separator + newFileName);
                isSuccess = true;
                // The stream copy is a last resort, used only when the target is still missing
                // after moveFile returns normally.
                if (!newFile.exists()) {
                    logger.error("moveFile方式文件移动失败：{} 尝试使用文件流的方式移动文件", file.getName());
                    isSuccess = copyFolder(file, newFilePath, newFileName);
                }
            } catch (IOException e) {
                logger.error("文件移动错误：{}", e.getMessage());
            }
        }
        return isSuccess;
    }

    /**
     * 复制文件，指定目录
     */
    public static boolean copyFolder(File in, String newFilePath, String newFileName) {
        File out = FileCommonUtils.getFileByPath(newFilePath);
        if (!in.exists()) {
            logger.error(in.getAbsolutePath() + "源文件路径错误！！！");
            return false;
        }
        if (!out.exists()) {
            out.mkdirs();
        }
        try (FileInputStream fis = new FileInputStream(in); FileOutputStream fos = new FileOutputStream(FileCommonUtils.getFileByPath(newFilePath + File.separator + newFileName))) {
            // Each read fills at most 5 KB, and only the c bytes actually read are written, so the
            // last short chunk is not padded.
            byte[] b = new byte[1024 * 5];
            int c;
            while ((c = fis.read(b)) != -1) {
                fos.write(b, 0, c);
            }
            fos.flush();
            return true;
        } catch (IOException e) {
            logger.error("copyFolder-error-IOException:{}", e.getMessage());
            return false;
        }
    }

    /**
     * 解析子包汇总文件
     */
    private List<BocomReceipt> parse(String subFileDir, String subZipName, String accNo) {
        List<BocomReceipt> bocomReceiptList = new ArrayList<>(16);
        // Lines before the first header are parsed in the old format.
        boolean isNew = false;
        String txtName = subZipName.replace(".zip", "") + ".txt"; // 账号_日期.txt
        File sourceFile = FileCommonUtils.getFileByPath(subFileDir + File.separator + txtName);  // 汇总文件
        try (InputStreamReader isr = new InputStreamReader(new FileInputStream(sourceFile), "utf-8");
             BufferedReader br = new BufferedReader(isr)) {
            String line = null;
            while ((line = br.readLine()) != null) {
                // A header line is recognised by either configured prefix and is never parsed as a
                // receipt.
                if (line.startsWith(PropertiesConstantsUtils.getValue("BOCOM_RECEIPT_DATE")) || line.startsWith(PropertiesConstantsUtils.getValue("BOCOM_RECEIPT_DATE_CHAR"))) {
                    // 标题行：根据第四个字段判断新旧格式
                    String[] fields = EBGStringUtils.split(line, "|!");
                    // The header needs more than four fields even though only the fourth is read.
                    // A shorter header keeps the previous isNew, which then applies to the lines
                    // that follow until the next header.
                    if (fields.length > 4) {
                        String fourWord = fields[3];
                        isNew = Objects.equals(PropertiesConstantsUtils.getValue("BOCOM_RECEIPT_SEQ"), fourWord);
                    }
                    continue;
                }
                // BocomReceipt.parse returns null for lines it does not turn into a receipt, and
                // those lines are skipped.
                BocomReceipt receipt = BocomReceipt.parse(line, accNo, isNew);  //行明细
                if (receipt != null) {
                    bocomReceiptList.add(receipt);
                }
            }
        } catch (Exception e) {
            // Any read or parse failure becomes a ReceiptException, which aborts doBiz before any
            // file is moved.
            throw new ReceiptException(e);
        }
        return bocomReceiptList;
    }

    /**
     * 递归删除文件及文件夹
     */
    private void deleteDir(File file) {
        // Children are deleted before their directory because a non-empty directory cannot be
        // removed. Failures are only logged, so leftovers never fail the task.
        if (file.isFile()) {
            boolean isDelete = file.delete();
            logger.info("文件名：{}-是否被删除：{}", file.getName(), isDelete);
        } else {
            File[] files = file.listFiles();
            // listFiles returns null when the path is not a readable directory, for example when
            // it does not exist. A plain delete is tried instead.
            if (files == null) {
                boolean isDelete = file.delete();
                logger.info("文件名：{}-是否被删除：{}", file.getName(), isDelete);
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteDir(files[i]);
                }
                boolean isDelete = file.delete();
                logger.info("文件名：{}-是否被删除：{}", file.getName(), isDelete);
            }
        }
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "BOCOM_DC_BankReceiptFetchList";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取交通银行直连版回单文件列表", "BankReceiptFetchListImpl_16",
                "ebg-receipt-banks-bocom-dc", new Object[0]);
    }
}
