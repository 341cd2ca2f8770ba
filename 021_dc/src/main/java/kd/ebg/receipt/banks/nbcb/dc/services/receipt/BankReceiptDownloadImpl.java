/*
 * Downloads receipt archives for one account and date, unpacks them, and renames each receipt PDF
 * into a backup folder for that account and date. doBiz handles tasks in the downloading status.
 * For every stored list entry it asks ReceiptResultQueryImpl for the file path of the entry's
 * serial number, fetches urlPre plus that path, and unzips it. It then reads the receipt.txt
 * summary through parseFileContent. Each summary row whose PDF exists and whose names pass
 * isWithinDir is moved to a new name and added to the result, which must end up non-empty or the
 * task fails.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.receipt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.nbcb.dc.services.receipt.api.ReceiptResultQueryImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.DownloadUtils;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * @Desc 下载并解析回单文件
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    /**
     * Fills both service fields from the Spring context; doBiz calls it first, so the fields stay
     * null until a task has been handled.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Accepts only requests whose task status equals the DOWNLOADING id; a null request or null
     * status is rejected before unboxing.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;
        if (status.intValue() != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // Backup folder keyed by bank version, account and formatted date; both the downloaded zip
        // and the renamed PDFs end up here.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("NBCB_DC", accNo, transDateStr);
        // Entries stored under this task id by the list-fetching step; each fileLink carries the
        // serial number to query and each fileName the zip name to save under.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);
        //查询请求回单文件参数
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                .accNo(accNo)
                .transDate(transDate)
                .build();

        String bankLoginId = request.getBankLoginId();
        // Config is resolved per bank login; urlPre is joined to each returned path by plain
        // concatenation with no separator inserted between them.
        NBCBDcCommConfig nbcbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(NBCBDcCommConfig.class,  bankLoginId);
        String urlPre = nbcbDcCommConfig.getUrlPre();

        //通过文件请求流水查询文件路径，并做下载处理
        for (DownloadListDetail detail : downloadListDetails) {
            String serialNo = detail.getFileLink();
            // The same request object is reused on every loop turn; only requestStr changes, set
            // to the entry's serial number before each query.
            bankReceiptRequest.setRequestStr(serialNo);
            IBankReceipt accountReceiptQuery = new ReceiptResultQueryImpl();
            BankReceiptResponseEB bankReceiptResponseEB = accountReceiptQuery.doBiz(bankReceiptRequest);
            // The query's data is taken as the archive path relative to urlPre; a non-String value
            // would fail this cast.
            String filePath = (String) bankReceiptResponseEB.getData();
            String url = urlPre + filePath;
            String fileName = detail.getFileName();
            //进行文件下载处理
            if (url.contains("https")) {
                RequestContextUtils.setRunningParam("exchangeProtocol", "https");
            } else {
                RequestContextUtils.setRunningParam("exchangeProtocol", "http");
            }
            logger.info("第一种方式下载------GET");
            // Saves the archive into bakFilePath under the entry's own file name, which the next
            // line rebuilds to check for it.
            DownloadUtils.download(url, fileName, bakFilePath);
            File zipName = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
            // A missing archive is only logged; unZipFiles below then decides whether the entry is
            // processed or skipped.
            if (!zipName.exists())
                logger.info("宁波银行机回单文件下载-{}-{}-回单文件名：{}-请求地址：{} 压缩包不存在", accNo, transDateStr, fileName, url);
            //解压文件---该方法处理一次性包含多个文件信息的压缩包
            if (GZFileUtils.unZipFiles(bakFilePath + File.separator + fileName, bakFilePath)) {
                File file = FileCommonUtils.getFileByPath(bakFilePath);
                // Default folder of the unpacked files is the zip name minus '.zip', e.g.
                // 'S1_A1_d.zip' gives bakFilePath/S1_A1_d. The loop then switches to any non-empty
                // subdirectory of bakFilePath, and the last one listed wins when there are
                // several. A receipt.txt lying directly in bakFilePath overrides both.
                String unZipFilePath = bakFilePath + File.separator + fileName.replace(".zip", "");
                for (File nextFile : file.listFiles()) {
                    if (nextFile.isDirectory() && nextFile.listFiles().length > 0) {
                        unZipFilePath = nextFile.getPath();
                    }
                }
                //判断路径中是否含有receipt.txt概要文件，如果有，路径直接为bakPath
                String fileNamePath = bakFilePath + File.separator + "receipt.txt";
                File receiptTxtFile = FileCommonUtils.getFileByPath(fileNamePath);
                if (receiptTxtFile.exists()) {
                    unZipFilePath = bakFilePath;
                }
                //解析概要文件中文件名称
                List<Map<String, String>> receiptDetail = parseFileContent(unZipFilePath);
                for (Map<String, String> map : receiptDetail) {
                    String receiptName = map.get("fileName");
                    // New name joins account, the LocalDate.toString form of the date (yyyy-MM-dd,
                    // not transDateStr), receipt number and amount with '_', the order
                    // NBCBDcFileParser reads back. For example, account 'A1', receipt 'R7' and
                    // amount '10.00' give 'A1_<date>_R7_10.00.pdf'.
                    String newFileName = accNo + "_" + transDate + "_" + map.get("receiptNo") + "_" + map.get("amount") + ".pdf";
                    // Both the name from the summary file and the derived name must resolve inside
                    // their folders, so a row naming '../x.pdf' is skipped rather than read from
                    // or written outside them.
                    if (!isWithinDir(unZipFilePath, receiptName) || !isWithinDir(bakFilePath, newFileName)) {
                        logger.info("概要文件中的回单文件名：{} 或重命名：{} 不在回单目录内，跳过处理", receiptName, newFileName);
                        continue;
                    }
                    File receiptFile = FileCommonUtils.getFileByPath(unZipFilePath + File.separator + receiptName);
                    // Only receipts present on disk are reported; fileLink keeps the name inside
                    // the archive and fileName the new name.
                    if (receiptFile.exists()) {
                        DownloadListDetail receiptInfo = new DownloadListDetail();
                        receiptInfo.setFileLink(receiptName);
                        receiptInfo.setFileName(newFileName);
                        result.add(receiptInfo);
                        // The result entry is added before the move, so a failed move is only
                        // logged and the entry is still returned.
                        boolean isMove = FileCommonUtils.moveFile(receiptFile, bakFilePath, newFileName);
                        logger.info("文件：{} 重命名：{} 是否成功：{}", receiptName, newFileName, isMove);
                    } else {
                        logger.info("压缩包中不包含文件名：{}的文件，但是概要文件中有该回单文件的记录，请联系银行推送该文件名的文件！", receiptName);
                    }
                }
                //解析完成后删除压缩包
                boolean isDelete = zipName.delete();
                logger.info("账号：{}-日期：{}-回单文件：{} 是否被删除：{}", accNo, transDateStr, fileName, isDelete);
            }
        }

        // Checked once after all entries: the task fails only if no receipt was found for any of
        // them.
        if (result.size() == 0)
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-nbcb-dc", new Object[0]));
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 解析DC回单文件内容，获取对应回单文件名，并获取回单文件列表
     */
    public static List<Map<String, String>> parseFileContent(String bakFilePath) {
        // Reads receipt.txt in the given folder line by line as UTF-8 and returns one map per line
        // with keys fileName, amount, account and receiptNo. The path must start with the checked
        // working-directory path, or a ReceiptException is thrown. A missing file also throws. The
        // file is deleted after a successful read, so a second call on the same folder fails.
        String fileNamePath = bakFilePath + File.separator + "receipt.txt";
        //判断路径是否是合法路径，防止越权访问
        String storageRootPath = FileCommonUtils.checkPath(System.getProperty("user.dir"));
        if (!fileNamePath.startsWith(storageRootPath)) {
            // 若非法访问，则抛出异常
            throw new ReceiptException(String.format(ResManager.loadKDString("非法的访问路径：%s", "BankReceiptDownloadImpl_8", "ebg-receipt-banks-nbcb-dc", new Object[0]), storageRootPath));
        }
        File file = FileCommonUtils.getFileByPath(fileNamePath);

        List<Map<String, String>> list = new ArrayList<>(16);
        if (file.exists()) {
            // Any read error, including a line with fewer than twelve fields, is caught and
            // rethrown as ReceiptException, and the file is then left undeleted.
            try (FileInputStream fis = new FileInputStream(file);
                 InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                 BufferedReader br = new BufferedReader(isr);) {
                String fileContent = "";
                while ((fileContent = br.readLine()) != null) {
                    logger.info(fileContent);
                    //文件中以@\|为分隔符
                    String fileName = fileContent.split("@\\\\\\|")[11];
                    String amount = fileContent.split("@\\\\\\|")[3];
                    String account = fileContent.split("@\\\\\\|")[6];
                    String reciptNo = fileContent.split("@\\\\\\|")[10];
                    Map<String, String> map = new HashMap<>();
                    map.put("fileName", fileName);
                    map.put("amount", amount);
                    map.put("account", account);
                    map.put("receiptNo", reciptNo);
                    list.add(map);
                }
                logger.info("读取概要文件" + file.getName() + "完成");
            } catch (Exception e) {
                logger.info("宁波银行解析回单概要文件过程发生异常。{}", e.getMessage());
                throw new ReceiptException(ResManager.loadKDString("执行获取解析回单概要文件过程发生异常", "BankReceiptDownloadImpl_3", "ebg-receipt-banks-nbcb-dc", new Object[0]), e);
            }
            //获取完文件名后，将文件删除
            boolean isDelete = file.delete();
            if (isDelete)
                logger.info("概要文件" + file + "删除成功");
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("概要文件%s不存在。请和银行确认推送路径，和银行是否推送文件", "BankReceiptDownloadImpl_9", "ebg-receipt-banks-nbcb-dc", new Object[0]), file));
        }
        return list;
    }

    /**
     * Resolves both paths canonically, so '..' segments are applied, and requires the target to
     * sit strictly under the base. The appended separator stops '/bak/a' from matching
     * '/bak/ab/x.pdf'. A null name or an IOException counts as outside.
     */
    private static boolean isWithinDir(String baseDir, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir + File.separator + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String getDeveloper() {
        return "DEV";
    }

    public String getBizCode() {
        return "NBCB_DC_BankReceiptDownload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载", "BankReceiptDownloadImpl_6", "ebg-receipt-banks-nbcb-dc", new Object[0]);
    }

}
