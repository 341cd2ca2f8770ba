/*
 * Fetches the receipt PDFs for one account and one day, one per transaction detail. match accepts
 * only tasks in the processing state. doBiz first loads that day's history details through
 * HisDetailImpl. For each detail it sends the detail's explanation to ReceiptPrintImpl, writes the
 * Base64 content it returns to a file in the bank's backup directory, and records the bank's file
 * name next to the local one. The local name puts the fields in the order that ZYBDcFileParser
 * later reads back by position.
 */
package kd.ebg.receipt.banks.zyb.dc.service.receipt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zyb.dc.service.detail.HisDetailImpl;
import kd.ebg.receipt.banks.zyb.dc.service.receipt.api.ReceiptPrintImpl;
import kd.ebg.receipt.business.detail.atomic.IHisDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.bank.info.BankHeader;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * A null request, a null status or any status other than PROCESSING gives false, so this
     * handler never runs for tasks in other states.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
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
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request)
    {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // Every file from this task goes into one backup folder for the account and day, and
        // isInsideFolder checks each target path against it.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZYB_DC", accNo, transDateStr);

        List<DownloadListDetail> result = new ArrayList<>(16);

        // No details for the day means no bank calls at all, so the empty-result check below
        // throws.
        List<DetailInfo> detailInfos = getDetailList(accNo, transDate);

        // 按明细逐笔拉取回单文件
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                .accNo(accNo).transDate(transDate).build();

        // Each detail costs one bank round trip. The same request object is reused, and only its
        // requestStr changes from one detail to the next.
        for (DetailInfo detail : detailInfos) {
            String amount = detail.getReversed1();
            String CDFlag = detail.getKdFlag();
            String oppAccNo = detail.getOppAccNo();
            String Reference = detail.getExplanation();

            // ReceiptPrintImpl sends this value as the single SeqNo of its request, so the
            // detail's explanation is what identifies the receipt at the bank.
            bankReceiptRequest.setRequestStr(Reference);

            IBankReceipt iBankReceipt = new ReceiptPrintImpl();
            BankReceiptResponseEB bankReceiptResponseEB = iBankReceipt.doBiz(bankReceiptRequest);
            // receiptParser returns a map with exactly FileName and FileContent on a 000000 reply
            // and throws on any other code. Nothing in this loop catches that, so one failed
            // detail ends the whole pass.
            Map<String, String> receiptInfoMap = (Map<String, String>) bankReceiptResponseEB.getData();
            String fileName = receiptInfoMap.get("FileName");
            String fileContent = receiptInfoMap.get("FileContent");

            // For account A1, date string D, reference R9, amount 100.00, flag C and opposite
            // account B2, the result is A1_D_R9_100.00_C_B2.pdf. ZYBDcFileParser reads these back
            // by position as fields 0 to 5.
            StringBuilder newFileName = new StringBuilder();
            newFileName.append(accNo).append("_");
            newFileName.append(transDateStr).append("_");
            newFileName.append(Reference).append("_");
            newFileName.append(amount).append("_");
            newFileName.append(CDFlag).append("_");
            newFileName.append(oppAccNo).append(".pdf");

            logger.info("{}-{}-银行返回的回单文件名：{}", accNo, transDateStr, fileName);

            // base64转文件
            StringBuilder saveFilePathBuilder = new StringBuilder(bakFilePath);
            saveFilePathBuilder.append(File.separator).append(newFileName);
            String saveFilePath = saveFilePathBuilder.toString();
            // The name is built from bank data, so a separator or ".." inside it could resolve
            // outside the backup folder. Such a detail is logged and skipped, and it adds nothing
            // to the result.
            if (!isInsideFolder(bakFilePath, saveFilePath)) {
                logger.error("回单文件路径不在备份目录内，跳过：{}", newFileName);
                continue;
            }
            // Only written files are listed: fileLink keeps the bank's name and fileName keeps the
            // local one.
            if (base64ToFile(fileContent, saveFilePath)) {
                DownloadListDetail downloadListDetail = new DownloadListDetail();
                downloadListDetail.setFileLink(fileName);
                downloadListDetail.setFileName(newFileName.toString());
                result.add(downloadListDetail);
            }
        }

        // This throws both when there were no details and when every detail was skipped or failed
        // to write.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空",
                    "BankReceiptFetchListImpl_0", "ebg-receipt-banks-zyb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * The request header carries only the account number, and start and end are both transDate, so
     * exactly one day is queried. The list comes back as HisDetailImpl returns it.
     */
    public List<DetailInfo> getDetailList(String accNo, LocalDate transDate) {

        IHisDetail hisDetail = new HisDetailImpl();
        BankDetailRequest historyDetailRequest = new BankDetailRequest();

        BankHeader header = new BankHeader();
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(accNo);
        header.setAcnt(acnt);
        historyDetailRequest.setHeader(header);
        historyDetailRequest.setStartDate(transDate);
        historyDetailRequest.setEndDate(transDate);


        EBBankDetailResponse response = hisDetail.hisDetail(historyDetailRequest);
        return response.getDetails();
    }

    /**
     * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
     * first. Path.startsWith compares whole name elements, so /bak2/x does not count as inside
     * /bak. The folder itself is rejected, and a null baseDir becomes "", which resolves to the
     * working directory. A path the platform cannot parse gives false.
     */
    private static boolean isInsideFolder(String baseDir, String filePath) {
        try {
            Path base = Paths.get(baseDir == null ? "" : baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Override
    public String getDeveloper() {
        return "lw";
    }

    @Override
    public String getBizCode() {
        return "ZYB_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表",
                "BankReceiptFetchListImpl_1", "ebg-receipt-banks-zyb-dc", new Object[0]);
    }

    /**
     * 将base64字符串解码后写入指定磁盘路径的文件
     *
     * @param fileContent    回单文件的base64编码字符串
     * @param filepath 文件生成的目标磁盘路径
     * @return 文件是否写入成功
     */
    public static boolean base64ToFile(String fileContent, String filepath) {
        // The file is created if missing, then overwritten from the start by FileOutputStream.
        // Only an IOException returns false.
        logger.info("正在从响应报文中提取zip文件...");
        File file = null;
        FileOutputStream out = null;
        ByteArrayInputStream in = null;
        try {
            file = FileCommonUtils.getFileByPath(filepath);
            if (!file.exists()) {
                boolean isCreate = file.createNewFile();
                logger.info("创建文件：{}，是否成功：{}", filepath, isCreate);
            }

            Base64.Decoder base64Decoder = Base64.getMimeDecoder();
            // The MIME decoder skips line breaks; bad input throws IllegalArgumentException, which
            // is not caught here.
            byte[] bytes = base64Decoder.decode(fileContent);
            in = new ByteArrayInputStream(bytes);
            // The decoded bytes are already in memory; the 1024-byte buffer only chunks the copy
            // to disk.
            byte[] buffer = new byte[1024];
            out = new FileOutputStream(file);
            int byteread = 0;
            while ((byteread = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            out.flush();
        } catch (IOException ioe) {
            logger.error(ioe.getMessage());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            logger.info("响应报文中提取zip文件完成");
        }
        return true;
    }
}
