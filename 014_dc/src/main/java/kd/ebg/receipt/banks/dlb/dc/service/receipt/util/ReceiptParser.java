/*
 * Reads the bank's GBK XML responses and the summary files they point to. detailParser handles the
 * answer to a detail query. On success it fetches the named summary file by SFTP or through the
 * bank-login receipt API, then extracts one host serial number per data line. receiptParser turns
 * the answer to a single-receipt query into a map of transaction fields and the receipt file name.
 * In both parsers succ_flag "0" means success and "8" means an unknown result, and any other value
 * is treated as a failed transaction; the non-success cases throw ReceiptException.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt.util;

import com.jcraft.jsch.ChannelSftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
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
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom.Element;

public class ReceiptParser {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(ReceiptParser.class);

    //处理概要文件
    public static List<String> detailParser(DownloadListTask task, String response) {
        if ("".equals(response)) {
            throw new ReceiptException(ResManager.loadKDString("响应报文为空",
                    "ReceiptParser_0", "ebg-receipt-banks-dlb-dc"));
        }
        List<String> host_serial_no_list = new ArrayList<>(16);
        //读流水号，一个到多个
        //处理报文头
        Element root = JDomExtUtils.str2DocGBK(response.substring(12)).getRootElement();
        Element head = JDomExtUtils.getChildElement(root, "head");
        String succ_flag = JDomUtils.getUnNullChildElement(head, "succ_flag").getTextTrim();
        if ("0".equalsIgnoreCase(succ_flag)) {//查询成功下载文件
            Element body = JDomExtUtils.getChildElement(root, "body");
            String file_name = JDomUtils.getUnNullChildElement(body, "file_name").getTextTrim();
            // The list comes from fileDownloadAndparse. It is empty when no download was attempted
            // or the download reported false; parseFileContent throws rather than return an empty
            // list.
            host_serial_no_list = fileDownloadAndparse(task, file_name);
            return host_serial_no_list;
        } else if ("8".equalsIgnoreCase(succ_flag)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("查询结果未知，需要查证处理：%s",
                    "ReceiptParser_9", "ebg-receipt-banks-dlb-dc"), response));
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("交易失败：%s", "ReceiptParser_2",
                    "ebg-receipt-banks-dlb-dc"), response));

        }
    }

    /**
     * Unlike detailParser, this calls equals on response directly, so the response must not be
     * null.
     */
    public static Map<String, String> receiptParser(String response) {
        if (response.equals("")) {
            throw new ReceiptException(ResManager.loadKDString("响应报文为空",
                    "ReceiptParser_0", "ebg-receipt-banks-dlb-dc"));
        }
        Map<String, String> map = new HashMap<>();
        Element root = JDomExtUtils.str2DocGBK(response.substring(12)).getRootElement();
        Element head = JDomExtUtils.getChildElement(root, "head");

        String succ_flag = JDomUtils.getUnNullChildElement(head, "succ_flag").getTextTrim();

        // Every body field is read before succ_flag is checked, so the body elements are accessed
        // even when the result will be rejected.
        Element body = JDomExtUtils.getChildElement(root, "body");
        String pay_acno = JDomUtils.getUnNullChildElement(body, "pay_acno").getTextTrim();//付款账号
        String tr_acdt = JDomUtils.getUnNullChildElement(body, "tr_acdt").getTextTrim();//交易日期
        String host_serial_no = JDomUtils.getUnNullChildElement(body, "host_serial_no").getTextTrim();//交易流水
        String rcv_acno = JDomUtils.getUnNullChildElement(body, "rcv_acno").getTextTrim();//收款人账号
        String amt = JDomUtils.getUnNullChildElement(body, "amt").getTextTrim();//金额
        String crdr_flag = JDomUtils.getUnNullChildElement(body, "crdr_flag").getTextTrim();//借贷标识
        String ReportFileFlag = JDomUtils.getUnNullChildElement(body, "ReportFileFlag").getTextTrim();//生成文件标志
        String ErrInfo = JDomUtils.getUnNullChildElement(body, "ErrInfo").getTextTrim();//错误信息
        String ReportFileName = JDomUtils.getUnNullChildElement(body, "ReportFileName").getTextTrim();//获取回单文件的文件名

        if ("0".equalsIgnoreCase(succ_flag)) {//查询成功
            // On a successful query, ReportFileFlag "0" means the bank failed to produce the
            // receipt file, and ErrInfo carries the bank's reason.
            if ("0".equalsIgnoreCase(ReportFileFlag)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("银行生成文件错误。 错误信息：%s",
                        "ReceiptParser_10", "ebg-receipt-banks-dlb-dc"), ErrInfo));
            }
            // The map keys match the response element names. ErrInfo and ReportFileFlag are not
            // copied into the map.
            map.put("pay_acno", pay_acno);
            map.put("tr_acdt", tr_acdt);
            map.put("host_serial_no", host_serial_no);
            map.put("rcv_acno", rcv_acno);
            map.put("amt", amt);
            map.put("crdr_flag", crdr_flag);
            map.put("ReportFileName", ReportFileName);
            return map;
        } else if ("8".equalsIgnoreCase(succ_flag)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("查询结果未知，需要查证处理：%s",
                    "ReceiptParser_9", "ebg-receipt-banks-dlb-dc"), response));
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("交易失败：%s",
                    "ReceiptParser_11", "ebg-receipt-banks-dlb-dc"), response));
        }
    }

    public static List<String> fileDownloadAndparse(DownloadListTask task, String file_name) {
        List<String> host_serial_no_list = new ArrayList<>();
        boolean downloadFlag = false;
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, task.getBankLoginId());
        String ftpPath = bankFtpProperties.getFtpPath();
        // localPath and tempPath are built from the same arguments. The downloaded file is
        // expected at tempPath joined with file_name, the same path that sourceFile points to.
        String localPath = FileStorageUtil.getFileBakPathByAccNoAndDate("DLB_DC", task.getAccNo(), task.getTransDate().toString());
        String tempPath = FileStorageUtil.getFileBakPathByAccNoAndDate("DLB_DC", task.getAccNo(), task.getTransDate().toString());
        File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + file_name);
        log.info("大连银行准备去服务器下载概要文件:" + file_name);
        // Only "sftp" and "bank_login" trigger a download. Any other achieve-way leaves
        // downloadFlag false, and the method returns an empty list.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            // An empty configured FTP path falls back to the root directory "/".
            downloadFlag = ftpDownload(StringUtils.isEmpty(ftpPath) ? "/" : ftpPath, file_name, tempPath, task.getBankLoginId());
        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
            downloadFlag = new BankReceiptApiUtil(task.getAccNo(), task.getTransDate()).downloadReceiptFile(file_name, tempPath);
        }
        if (downloadFlag) {
            log.info("下载文件" + file_name + "成功..");
            host_serial_no_list = parseFileContent(sourceFile);
        }
        return host_serial_no_list;
    }

    private static boolean ftpDownload(String ftpPath, String orgFileName, String destFolder, String bankLogin) {
        ChannelSftp sftp = null;
        boolean downloadFlag = false;
        try {
            Vector vector = new Vector();
            // A channel is opened and the directory listed only when isAbort reports true for the
            // current channel. Otherwise vector stays empty and nothing is downloaded.
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                vector = sftp.ls(ftpPath);
            }
            if (Objects.nonNull(vector) && vector.size() > 0) {
                for (Object o : vector) {
                    ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) o;
                    // The name must match exactly. When no entry matches, the method returns
                    // false, with no exception.
                    if (file.getFilename().equals(orgFileName)) {
                        downloadFlag = SFTPUtils.getInstance().downloadSingleFile(ftpPath, orgFileName, destFolder, sftp);
                    }
                }
            }
        } catch (Exception e) {
            String msg = ErrorMsgUtil.getSFTPErrorMSG("", e.getMessage());
            throw new ReceiptException(msg, e);
        } finally {
            // The channel is closed in every case, including when the listing or the download
            // throws.
            SFTPUtils.getInstance().close(sftp);
        }
        return downloadFlag;
    }

    /**
     * Moves a file named orgFileName from localPath into destFolder and returns the result of the
     * move.
     */
    private static boolean localDownload(String localPath, String orgFileName, String destFolder) {
        boolean result = FileCommonUtils.moveFile(FileCommonUtils.getFileByPath(localPath + File.separator + orgFileName), destFolder, orgFileName);
        return result;
    }

    private static List<String> parseFileContent(File sourceFile) {
        List<String> list = new ArrayList<>();
        String fileContent = "";
        if (sourceFile.exists()) {
            try (InputStream totalFileStream = new FileInputStream(sourceFile)) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(totalFileStream, "GBK"));
                int index = 0;
                // The first line is a header and is skipped. Each later line must have at least
                // seven pipe-separated fields, and the seventh (index 6) is the host serial
                // number. Example: in "a|b|c|d|e|f|123|g" the value taken is "123". A shorter line
                // throws and is reported as a read error.
                while ((fileContent = bufferedReader.readLine()) != null) {
                    // 跳过首行
                    if (index == 0) {
                        index++;
                        continue;
                    }
                    String host_serial_no = fileContent.split("\\|")[6];
                    list.add(host_serial_no);
                    index++;
                }
                log.info("读取概要文件" + sourceFile + "完成");
            } catch (Exception e) {
                throw new ReceiptException(String.format(ResManager.loadKDString("读取概要文件%s异常",
                        "ReceiptParser_12", "ebg-receipt-banks-dlb-dc"), sourceFile), e);
            } finally {
                // The summary file is deleted whether parsing succeeded or failed, so a failed
                // parse cannot be retried from the same local copy without downloading it again.
                boolean delete = sourceFile.delete();
                if (!sourceFile.exists() && delete) {
                    log.info("概要文件" + sourceFile + "删除成功");
                }
            }
            // A file with only a header line yields no serial numbers and is reported as
            // containing no transaction details.
            if (list.size() == 0) {
                throw new ReceiptException(ResManager.loadKDString("概要文件为空,无交易明细.",
                        "ReceiptParser_8", "ebg-receipt-banks-dlb-dc"));
            }
            return list;
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("概要文件%s不存在。请和银行确认推送路径，和银行是否推送文件",
                    "ReceiptParser_13", "ebg-receipt-banks-dlb-dc"), sourceFile));
        }

    }
}
