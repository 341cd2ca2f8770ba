/*
 * Reads the bank's responses and the detail file they point to. Each response starts with the same
 * 7-character length header that ReceiptPacker adds to requests, so every parser strips it before
 * parsing the XML. detailResponseParser checks the reply, then fileDownloadAndparse fetches the
 * named batch file over SFTP or through the front proxy, and parseFileContent turns each line into
 * a FileInfo whose fields ReceiptPacker.todayReceiptRequestPack later sends back to the bank.
 * todayReceiptResponseParse handles the reply to that per-receipt request and returns the batch
 * file name, or null for codes it treats as ending the query.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.util;

import com.jcraft.jsch.ChannelSftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom.Element;

public class ReceiptParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptParser.class);

    /**
     * Assumes rspStr has at least 7 characters; the header is dropped and the remainder parsed
     * with the caller's encoding.
     */
    public static Element parseString2Root(String rspStr, String encoding) {
        rspStr = rspStr.substring(7);
        Element root = JDomUtils.str2Doc(rspStr, encoding).getRootElement();
        return root;
    }


    /**
     * Fails with a ReceiptException when the response is empty, when RespInfo does not equal the
     * configured TRANS_SUCCESS value, or when FileFlag is "0"; otherwise the list comes from
     * downloading and parsing the file named in Cmp/BatchFileName.
     */
    public static List<FileInfo> detailResponseParser(DownloadListTask task, String response) {
        List<FileInfo> fileInfos = new ArrayList<>(16);

        if (StringUtils.isEmpty(response)) {
            throw new ReceiptException(ResManager.loadKDString("响应报文为空","ReceiptParser_0",
                    "ebg-receipt-banks-abc-dc",new Object[0]));
        }
        response = response.substring(7);
        // This reply is always parsed as GBK, unlike the other parsers, which take the encoding as
        // a parameter.
        Element root = JDomExtUtils.str2DocGBK(response).getRootElement();

        String respCode = root.getChildTextTrim("RespCode");
        String respInfo = root.getChildTextTrim("RespInfo");
        String rxtInfo = root.getChildTextTrim("RxtInfo");
        // Success here is judged by the RespInfo text, whereas todayReceiptResponseParse checks
        // RespCode.
        if (PropertiesConstantsUtils.getValue("TRANS_SUCCESS").equals(respInfo)) {
            String FileFlag = JDomUtils.getUnNullChildTextTrim(root, "FileFlag");
            if ("0".equals(FileFlag)) {
                throw new ReceiptException(ResManager.loadKDString("银行返回：无文件，无记录","ReceiptParser_2",
                        "ebg-receipt-banks-abc-dc",new Object[0]));
            }
            Element cmp = root.getChild("Cmp");
            String batchFileName = JDomUtils.getUnNullChildTextTrim(cmp, "BatchFileName");
            fileInfos = fileDownloadAndparse(task, batchFileName);
            return fileInfos;
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误：RespInfo:%1$s ," +
                            "RespCode: %2$s, RxtInfo:%3$s","ReceiptParser_9","ebg-receipt-banks-abc-dc",new Object[0]),
                    respInfo, respCode, rxtInfo));

        }

    }


    /**
     * Looks up the bank login's FTP settings to pick the transfer route. Any achieve way other
     * than "sftp" or "bank_login" leaves downloadFlag false, and a failed download also returns an
     * empty list rather than throwing.
     */
    public static List<FileInfo> fileDownloadAndparse(DownloadListTask task, String batchFileName) {

        List<FileInfo> fileInfos = new ArrayList<>();
        boolean downloadFlag = false;

        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance()
                .buildConfig(BankFtpProperties.class, task.getBankLoginId());
        String ftpPath = bankFtpProperties.getFtpPath();
        // The local folder path is built from the account number and the formatted transaction
        // date.
        String tempPath = FileStorageUtil.getFileBakPathByAccNoAndDate("ABC_DC",
                task.getAccNo(),LocalDateUtil.formatDate(task.getTransDate()));

        logger.info("农业银行准备去服务器下载概要文件:" + batchFileName);

        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            // An empty configured FTP path falls back to the server root "/".
            downloadFlag = ftpDownload(task.getBankLoginId(), EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath,
                    batchFileName, tempPath);
        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
            downloadFlag = frontProxyDownload(batchFileName, task.getAccNo(), task.getTransDate());
        }


        if (downloadFlag) {
            logger.info("下载文件"+ batchFileName + "成功..");
            // The file is read from tempPath whichever route downloaded it.
            File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + batchFileName);
            fileInfos = parseFileContent(sourceFile);
        }

        return fileInfos;
    }


    /**
     * Reads the file line by line as GBK and builds one FileInfo per line, in file order. A
     * missing file throws; any read or parse failure is wrapped in a ReceiptException naming the
     * file.
     */
    private static List<FileInfo> parseFileContent(File sourceFile) {

        List<FileInfo> fileInfos = new ArrayList<>(16);

        if (sourceFile.exists()) {
            try (InputStream totalFileStream = new FileInputStream(sourceFile);) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(totalFileStream, "GBK"));
                String fileContent = "";
                while ((fileContent = bufferedReader.readLine()) != null) {
                    // 明细文件为GBK编码，每行字段以"|"分隔
                    String prov = fileContent.split("\\|")[0];
                    String cur  = fileContent.split("\\|")[2];
                    String trJrn= fileContent.split("\\|")[5];
                    String oppProv = fileContent.split("\\|")[10];
                    String oppAccNo= fileContent.split("\\|")[11];
                    String oppCur = fileContent.split("\\|")[12];
                    String  amt= fileContent.split("\\|")[18];
                    FileInfo info = new FileInfo();
                    info.setProv(prov);
                    info.setCur(cur);
                    info.setTrJrn(trJrn);
                    info.setOppProv(oppProv);
                    info.setOppAccNo(oppAccNo);
                    info.setOppCur(oppCur);
                    info.setAmt(amt);
                    fileInfos.add(info);
                }
                logger.info("读取概要文件"+ sourceFile + "完成");
            } catch (Exception e) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(ResManager.loadKDString("读取概要文件","ReceiptParser_10",
                        "ebg-receipt-banks-abc-dc",new Object[0]))
                        .append(sourceFile.getName());
                stringBuilder.append(ResManager.loadKDString("异常","ReceiptParser_11",
                        "ebg-receipt-banks-abc-dc",new Object[0]));
                stringBuilder.append(e.getMessage());
                throw new ReceiptException(stringBuilder.toString(), e);
            } finally {
                // The file is deleted whether or not parsing succeeded; try-with-resources has
                // already closed the stream when this runs, and a failed delete is silently
                // ignored.
                if (sourceFile.delete()) {
                    logger.info("概要文件" + sourceFile + "删除成功");
                }
            }
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString(
                    "概要文件%s不存在。请和银行确认推送路径，和银行是否推送文件",
                    "ReceiptParser_14","ebg-receipt-banks-abc-dc",new Object[0]),sourceFile.getName()));
        }

        return fileInfos;
    }


    /**
     * Delegates to BankReceiptApiUtil, built for the account and date, and returns its success
     * flag.
     */
    private static boolean frontProxyDownload(String orgFileName, String accNo, LocalDate transDate) {
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.downloadReceiptFile(orgFileName);
    }

    /**
     * Lists ftpPath and downloads the entry whose name equals orgFileName exactly; no match leaves
     * the result false. Any exception is turned into a ReceiptException with an SFTP error
     * message, and the channel is closed in every case.
     */
    private static boolean ftpDownload(String bankLogin, String ftpPath, String orgFileName, String destFolder) {
        ChannelSftp sftp = null;
        boolean downloadFlag = false;
        try {
            // The channel is only fetched for the bank login when isAbort reports the current one,
            // initially null, as unusable.
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLogin);
            }
            if (sftp != null) {
                Vector vector = sftp.ls(ftpPath);
                if (Objects.nonNull(vector) && vector.size() > 0) {
                    for (Object o : vector) {
                        ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) o;
                        if (file.getFilename().equals(orgFileName)) {
                            downloadFlag = SFTPUtils.getInstance()
                                    .downloadSingleFile(ftpPath, orgFileName, destFolder, sftp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            String msg = ErrorMsgUtil.getSFTPErrorMSG("", e.getMessage());
            throw new ReceiptException(msg, e);
        } finally {
            SFTPUtils.getInstance().close(sftp);
        }
        return downloadFlag;
    }


    /**
     * Returns the BatchFileName under Cmp when RespCode is "0000", and null when RespCode is
     * "9999" or RespInfo contains the configured END_MASTER_CONNECT text. FileFlag "0" on success,
     * and every other code, throw a ReceiptException.
     */
    public static String todayReceiptResponseParse(String response, String encoding) {
        response = response.substring(7);
        Element root = JDomUtils.str2Doc(response, encoding).getRootElement();
        String respCode = root.getChildTextTrim("RespCode");
        String respInfo = root.getChildTextTrim("RespInfo");
        String rxtInfo = root.getChildTextTrim("RxtInfo");
        if ("0000".equals(respCode)) {
            String FileFlag = JDomUtils.getUnNullChildTextTrim(root, "FileFlag");
            if ("0".equals(FileFlag)) {
                throw new ReceiptException(ResManager.loadKDString("银行返回：无文件，无记录","ReceiptParser_2",
                        "ebg-receipt-banks-abc-dc",new Object[0]));
            }
            Element cmp = root.getChild("Cmp");
            String batchFileName = JDomUtils.getUnNullChildTextTrim(cmp, "BatchFileName");
            return batchFileName;
        }else if ("9999".equals(respCode) || respInfo.contains(PropertiesConstantsUtils.getValue("END_MASTER_CONNECT"))) {
               return null;
        }else {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误：RespInfo: %1$s ," +
                            "RespCode:%2$s , RxtInfo: %3$s","ReceiptParser_13","ebg-receipt-banks-abc-dc",new Object[0]),
                    respInfo, respCode, rxtInfo));
        }
    }
}
