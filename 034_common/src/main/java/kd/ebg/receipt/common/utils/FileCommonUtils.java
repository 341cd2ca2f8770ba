/*
 * Unpacks bank receipt and reconciliation zip archives into per-account backup folders and
 * supplies the file helpers that flow needs. Each getDetailList lists PDF/OFD entries with
 * readZipFiles, unzips beside the archive into a temp folder, renames each entry, moves it with
 * moveFile, and records a detail for names holding the account number, then deletes the extracted
 * folders, temp and the zip. Every path goes through getFileByPath, which runs checkPath only when
 * the isIgnoreFileCheck property is false and the path has no CJK ideographs. moveFile falls back
 * from renameTo to commons-io and then to copyFolder, and isWithinDirectory keeps entries and
 * targets inside their base folders.
 */
package kd.ebg.receipt.common.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.url.UrlService;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileCommonUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileCommonUtils.class);

    private static final String FILE_NAME_SUFFIX = ".";

    /**
     * 校验路径是否合法
     *
     * @param path
     * @return 清理后的路径
     */
    public static String checkPath(String path) {
        // The original value is kept only for the error message; a null or empty result from
        // CleanPathUtil is treated as an illegal path and throws ReceiptException instead of
        // returning.
        String oldPath = path;
        String newPath = CleanPathUtil.cleanString(oldPath);
        if (StringUtils.isEmpty(newPath)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("非法的访问路径:%s",
                            "FileCommonUtils_5", "ebg-receipt-common",
                    new Object[0]),
                    oldPath));
        }
        return newPath;
    }

    /**
     * An empty path throws before any File is built; what follows decides whether the path is
     * cleaned.
     */
    public static File getFileByPath(String path) {
        if (StringUtils.isEmpty(path)) {
            throw new ReceiptException(ResManager.loadKDString("访问路径不能为空",
                            "FileCommonUtils_1", "ebg-receipt-common",
                    new Object[0]));
        }
        //系统配置isIgnoreFileCheck，默认跳过路径校验
        boolean isIgnoreFileCheck = Boolean.parseBoolean(System.getProperty("isIgnoreFileCheck", "true"));
        // With the property unset, the default "true" returns the raw path unchanged; checkPath
        // runs only when the property is explicitly "false" and the path has no character in
        // U+4E00..U+9FA5.
        if (isIgnoreFileCheck) {
            File file = new File(path);
            return file;
        } else if (isContainChinese(path)) {
            //路径中包含中文时不做校验
            File file = new File(path);
            return file;
        } else {
            File file = new File(checkPath(path));
            return file;
        }
    }

    /**
     * The directory part is always cleaned, but the file name only when it has no ideographs; the
     * joined path then goes through the one-argument overload, which may clean it again.
     */
    public static File getFileByPath(String path, String fileName) {
        //路径中不允许有中文
        path = checkPath(path);
        //文件名允许中文
        if (!isContainChinese(fileName)) {
            fileName = FileCommonUtils.checkPath(fileName);
        }
        String url = path + File.separator + fileName;
        File file = getFileByPath(url);
        return file;
    }

    /**
     * Returns true on the first character in U+4E00..U+9FA5, the common CJK ideograph block; other
     * scripts return false. The pattern is compiled on every call, and a null str throws from
     * matcher.
     */
    public static boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * The zip is read from the login-wide backup folder for the task's date (eight-digit yyyyMMdd
     * from BASIC_ISO_DATE), while moved files go to the account- and bank-version-specific
     * bakPath. The result holds one detail per moved file whose final name contains the account
     * number.
     */
    public static List<DownloadListDetail> getDetailList(DownloadListTask task, String zipFileName) {
        String bankLogin = EBContext.getContext().getBankLoginID();
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        String transDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bakPathParentPath = FileStorageUtil.getFileBakPath(bankLogin) + File.separator + transDate;
        String accNo = task.getAccNo();
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo, transDate);
        // An archive without PDF/OFD entries gives an empty list, so the loop does nothing but the
        // cleanup below still deletes temp and the zip.
        List<String> fileList = readZipFiles(bakPathParentPath + File.separator + zipFileName);
        if (fileList == null) {
            throw new ReceiptException(String
                    .format(ResManager.loadKDString("文件%s不包含pdf格式的回单文件",
                                    "FileCommonUtils_6", "ebg-receipt-common",
                            new Object[0]),
                            zipFileName));
        }
        // 回单文件解压
        String tempPath = bakPathParentPath + File.separator + "temp";
        // If unZipFiles returns false, nothing is moved or deleted and an empty list comes back.
        if (GZFileUtils.unZipFiles(bakPathParentPath + File.separator + zipFileName, tempPath)) {
            logger.info("解压完毕...");
            List<String> parentFile = new ArrayList<>(16);
            for (String receiptName : fileList) {
                logger.info("压缩包里面的文件名：{}-{}-{}", receiptName, accNo, transDate);
                // For SPDB_DC, "**" must be replaced before "*", otherwise it would become two
                // separators; for example "a**b.pdf" becomes "a/b.pdf" on a system whose separator
                // is "/".
                if (receiptName.contains("**") && Objects.equals(task.getBankVersionId(), "SPDB_DC")) {
                    //浦发银行wj01接口压缩包解压之后文件名两个*展示成目录
                    receiptName = receiptName.replace("**", File.separator);
                    logger.info("浦发银行wj01接口压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                }
                if (receiptName.contains("*") && Objects.equals(task.getBankVersionId(), "SPDB_DC")) {
                    //浦发银行wj01接口压缩包解压之后文件名单个*展示成目录
                    receiptName = receiptName.replace("*", File.separator);
                    logger.info("浦发银行wj01接口压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                }
                // The canonical-path check skips any entry that resolves outside temp, such as
                // "../x.pdf", before it is named, recorded or moved.
                File sourceFile = getFileByPath(tempPath + File.separator + receiptName);
                if (!isWithinDirectory(new File(tempPath), sourceFile)) {
                    logger.error("压缩包文件路径超出解压目录：{}-{}-{}", receiptName, accNo, transDate);
                    continue;
                }
                //将上级文件目录放入到List，删除回单文件存放目录
                String parentFileName = sourceFile.getParentFile().getName();
                if (!parentFile.contains(parentFileName)) {
                    parentFile.add(parentFileName);
                }
                logger.info("压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                // 文件名截取去除上级目录，为文件加上日期，避免重复覆盖
                String newReceiptName = receiptName.replace(".pdf", "_" + transDate + ".pdf");
                // This is a substring test. In the general case the first parent-length-plus-one
                // characters are dropped, which turns "dir/r1.pdf" into "r1_<date>.pdf"; SPDB_DC
                // instead gets "dir_<date>.pdf".
                if (receiptName.contains(parentFileName)) {
                    if (Objects.equals(task.getBankVersionId(), "SPDB_DC")) {
                        //浦发银行回单文件名称未截取，直接赋值
                        newReceiptName = new StringBuilder(parentFileName).append("_").append(transDate).append(".pdf").toString();
                    } else {
                        newReceiptName = receiptName.substring(parentFileName.length() + 1)
                                .replace(".pdf", "_" + transDate + ".pdf");
                    }
                    // For PSBC_SRDC this replaces the name chosen above with "parent_account.pdf",
                    // so the date is not part of it.
                    if (Objects.equals(task.getBankVersionId(), "PSBC_SRDC")) {
                        //邮储银行使用上级目录名加账号作为回单文件名称，避免多个账号的回单文件名相同而覆盖
                        newReceiptName = new StringBuilder(parentFileName).append("_").append(task.getAccNo()).append(".pdf").toString();
                    }
                }
                // For SPDB_DC the zip path separator is flattened into the name: "d1/r.pdf"
                // becomes "d1_r_<date>.pdf".
                if (receiptName.contains("/") && Objects.equals(task.getBankVersionId(), "SPDB_DC")) {
                    //浦发银行文件名包含目录时，在临时目录中查找匹配的目录并移动其中的回单文件
                    newReceiptName = receiptName.replace("/","_").replace(".pdf", "_" + transDate + ".pdf");
                    logger.info("浦发银行-文件名包含目录：{}-新的名称：{}-{}-{}", receiptName,newReceiptName,accNo, transDate);
                    // When nothing was extracted at the listed path and the name has "[", the text
                    // before the first "[" is used to find every temp subfolder whose name
                    // contains it, and each PDF or OFD file inside is moved to bakPath.
                    if (!sourceFile.exists() && newReceiptName.contains("[")){
                        String matchStr = newReceiptName.substring(0, newReceiptName.indexOf("["));
                        logger.info("浦发银行-文件名包含目录-查找目录：{}-新的名称：{}-{}-{}", matchStr,newReceiptName,accNo,transDate);
                        File tempFile = getFileByPath(tempPath);
                        File[] listFile = tempFile.listFiles();
                        // One counter spans all matching folders, so the first file keeps the name
                        // and later ones get _1, _2 and so on from indexedName instead of
                        // overwriting each other.
                        int index = 0;
                        for (File file : listFile) {
                            logger.info("浦发银行-文件名包含目录-目录：{}-{}-{}",  file.getName(), newReceiptName,accNo,transDate);
                            if (file.isDirectory() && file.getName().contains(matchStr)) {
                                File[] file1 = file.listFiles();
                                for (File receiptFile : file1) {
                                    // After the first pass the name has no ideographs left, so
                                    // later calls change nothing.
                                    if(isContainChinese(newReceiptName)){
                                        newReceiptName = cleanChineseChar(newReceiptName);
                                    }
                                    if (!receiptFile.isDirectory() && (receiptFile.getName().endsWith(".pdf")
                                            || receiptFile.getName().endsWith(".PDF"))) {
                                        moveFile(receiptFile, bakPath, indexedName(newReceiptName, index++));
                                    }
                                    if (!receiptFile.isDirectory() && (receiptFile.getName().endsWith(".ofd")
                                            || receiptFile.getName().endsWith(".OFD"))) {
                                        moveFile(receiptFile, bakPath, indexedName(newReceiptName, index++));
                                    }
                                }
                            }
                        }
                    }
                }
                // Ideographs are stripped before the account check and the move, so the detail's
                // file name equals the stored file's name.
                if(isContainChinese(newReceiptName)){
                    newReceiptName = cleanChineseChar(newReceiptName);
                }
                // 创建detail，根据回单文件名称判断回单文件是否属于本账号
                if (newReceiptName.contains(task.getAccNo()) && sourceFile.exists()) {
                    DownloadListDetail detail = new DownloadListDetail();
                    detail.setFileLink(receiptName);
                    detail.setFileName(newReceiptName);
                    detail.setTransDate(task.getTransDate());
                    detailList.add(detail);
                }
                if (sourceFile.exists()) {
                    // After a rename the source is already gone and delete returns false; the
                    // delete matters when moveFile had to copy and left the source behind.
                    if (moveFile(sourceFile, bakPath, newReceiptName)) {
                        logger.info("回单文件移动成功：{}-新的名称：{}", sourceFile.getName(), newReceiptName);
                        boolean isDelete = sourceFile.delete();
                        logger.info("回单文件：{}-是否删除：{}", sourceFile.getName(), isDelete);
                    }
                }
            }
            logger.info("转移文件到bak目录完毕...");
            //回单文件转移完毕后，删除临时目录
            for (String parentFileName : parentFile) {
                boolean isDelete = getFileByPath(tempPath + File.separator + parentFileName).delete();
                logger.info("文件名：{}-是否删除：{}", parentFileName, isDelete);
            }
            boolean isDelete = getFileByPath(tempPath).delete();
            logger.info("文件名：{}-是否删除：{}", tempPath, isDelete);
            //回单文件转移完毕后，删除压缩包
            isDelete = getFileByPath(bakPathParentPath + File.separator + zipFileName).delete();
            logger.info("文件名：{}-是否删除：{}", zipFileName, isDelete);
            logger.info("删除文件完毕...");
        }
        return detailList;
    }
    /**
     *  清除文件名中中文字符，如果存在相同文件名称回单文件会被覆盖
     * **/
    public static String cleanChineseChar(String str){
        // The pattern is loaded through ResManager with the ideograph range as its default text,
        // and every match is removed. Two names that differ only in ideographs end up equal, so
        // the later move can overwrite the earlier file.
        String REGEX_CHINESE = ResManager.loadKDString("[\u4e00-\u9fa5]",
                "FileCommonUtils_4", "ebg-receipt-common", new Object[0]);
        Pattern pat = Pattern.compile(REGEX_CHINESE);
        Matcher mat = pat.matcher(str);
        String newStr = mat.replaceAll("");
        logger.info("文件名包含中文字符-去除中文-原文件名：{}，新文件名：{}",str,newStr);
        return newStr;
    }

    /**
     * Same unzip, move and cleanup flow as the receipt overload, but with the reconciliation
     * backup paths and without the bank-specific renaming or ideograph stripping. A detail is
     * added on an account-number match even if the extracted file does not exist.
     */
    public static List<ReconciliationDetail> getDetailList(ReconciliationInfo task, String zipFileName) {
        String bankLogin = EBContext.getContext().getBankLoginID();
        List<ReconciliationDetail> detailList = new ArrayList<>(16);
        String transDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bakPathParentPath = FileStorageUtil.getReconciliationFileBakPath(bankLogin) + File.separator + transDate;
        String accNo = task.getAccNo();
        String bakPath = FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo, transDate);
        List<String> fileList = readZipFiles(bakPathParentPath + File.separator + zipFileName);
        if (fileList == null) {
            throw new ReceiptException(String
                    .format(ResManager.loadKDString("文件%s不包含pdf格式的回单文件",
                                    "FileCommonUtils_6", "ebg-receipt-common",
                            new Object[0]),
                            zipFileName));
        }
        // 回单文件解压
        String tempPath = bakPathParentPath + File.separator + "temp";

        if (GZFileUtils.unZipFiles(bakPathParentPath + File.separator + zipFileName, tempPath)) {
            logger.info("解压完毕...");
            List<String> parentFile = new ArrayList<>(16);
            for (String receiptName : fileList) {
                // Unlike the receipt overload, the entry name is used as listed, so "*" characters
                // are not turned into folders.
                File sourceFile = getFileByPath(tempPath + File.separator + receiptName);
                if (!isWithinDirectory(new File(tempPath), sourceFile)) {
                    logger.error("压缩包文件路径超出解压目录：{}-{}-{}", receiptName, accNo, transDate);
                    continue;
                }
                logger.info("压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                //将上级文件目录放入到List，删除回单文件存放目录
                String parentFileName = sourceFile.getParentFile().getName();
                if (!parentFile.contains(parentFileName)) {
                    parentFile.add(parentFileName);
                }
                // 文件名截取去除上级目录，为文件加上日期，避免重复覆盖
                String newReceiptName = receiptName.replace(".pdf", "_" + transDate + ".pdf");
                logger.info("压缩包文件名：{}-上级目录名称：{}", receiptName, parentFileName);
                // A name containing its parent folder loses the first parent-length-plus-one
                // characters, so "dir/acct.pdf" becomes "acct_<date>.pdf".
                if (receiptName.contains(parentFileName)) {
                    newReceiptName = receiptName.substring(parentFileName.length() + 1)
                            .replace(".pdf", "_" + transDate + ".pdf");
                }
                // 创建detail，解析此回单文件
                if (newReceiptName.contains(task.getAccNo())) {
                    ReconciliationDetail detail = new ReconciliationDetail();
                    detail.setFileLink(receiptName);
                    detail.setFileName(newReceiptName);
                    detail.setTransDate(task.getTransDate());
                    detailList.add(detail);
                }
                if (sourceFile.exists()) {
                    if (moveFile(sourceFile, bakPath, newReceiptName)) {
                        logger.info("回单文件移动成功：{}-新的名称：{}", sourceFile.getName(), newReceiptName);
                        boolean isDelete = sourceFile.delete();
                        logger.info("文件名：{}-是否删除：{}", sourceFile.getName(), isDelete);
                    }
                }
            }
            //回单文件转移完毕后，删除临时目录
            for (String parentFileName : parentFile) {
                boolean isDelete = getFileByPath(tempPath + File.separator + parentFileName).delete();
                logger.info("文件名：{}-是否删除：{}", parentFileName, isDelete);
            }
            boolean isDelete = getFileByPath(tempPath).delete();
            logger.info("文件名：{}-是否删除：{}", tempPath, isDelete);
            //回单文件转移完毕后，删除压缩包
            isDelete = getFileByPath(bakPathParentPath + File.separator + zipFileName).delete();
            logger.info("文件名：{}-是否删除：{}", zipFileName, isDelete);
            logger.info("删除文件完毕...");
        }
        return detailList;
    }

    // 读取压缩包
    public static List<String> readZipFiles(String patchPath) {
        // Only the zip's entry list is read; nothing is extracted. Entry names keep the archive's
        // order and its "/" separators.
        List<String> fileList = new ArrayList<>(16);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(patchPath);
            Enumeration<? extends ZipEntry> e = zipFile.getEntries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                // The two suffix tests are exclusive, so each file is added at most once;
                // mixed-case suffixes such as ".Pdf" and directory entries are skipped.
                if (!entry.isDirectory()
                        && (entry.getName().endsWith(".pdf") || entry.getName().endsWith(".PDF"))) {
                    fileList.add(entry.getName());
                }

                if (!entry.isDirectory()
                        && (entry.getName().endsWith(".ofd") || entry.getName().endsWith(".OFD"))) {
                    fileList.add(entry.getName());
                }
            }
        } catch (IOException e) {
            // An unreadable or missing archive becomes a ReceiptException, so callers never get a
            // partial list from a failed open; errors while closing are ignored.
            throw new ReceiptException(e);
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return fileList;
    }

    /**
     * Returns false on any IOException, including a missing parent folder when createNewFile runs.
     * Malformed base64 makes decode throw an unchecked exception that is not caught here.
     */
    public static boolean base64ToFile(String fileContent, String filepath) {
        logger.info("正在从响应报文中提取zip文件...");
        File file = null;
        FileOutputStream out = null;
        ByteArrayInputStream in = null;
        try {
            file = getFileByPath(filepath);
            if (!file.exists()) {
                // Creation is done only for the log; FileOutputStream below would create or
                // truncate the file anyway.
                boolean isCreate = file.createNewFile();
                logger.info("创建文件：{}，是否成功：{}", filepath, isCreate);
            }
            // The whole decoded content is held in memory and then copied to the file in 1024-byte
            // chunks.
            byte[] bytes = Base64.getDecoder().decode(fileContent);
            in = new ByteArrayInputStream(bytes);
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

    /**
     * 写入文件
     *
     * @param bytes    文件内容
     * @param filePath 存放路径
     * @return true-创建文件成功并写入成功 false-创建或写入失败
     */
    public static boolean write2File(byte[] bytes, String filePath) {
        // The flag turns true only if createNewFile made a new file, so an existing file at
        // filePath is left untouched and the method returns false.
        boolean flag = false;
        File file = getFileByPath(filePath);
        if (!file.exists()) {
            try {
                flag = file.createNewFile();
            } catch (IOException e) {
                logger.error("新建文件发生异常", e);
            }
        }
        if (flag) {
            flag = false;
            // The write counts as successful only after flush returns; try-with-resources closes
            // the stream even when writing fails.
            try (OutputStream outputStream = new FileOutputStream(file);) {
                outputStream.write(bytes);
                outputStream.flush();
                flag = true;
            } catch (Exception e) {
                logger.error("写出文件发生异常", e);
            }
        } else {
            logger.error("创建文件:" + filePath + "失败。");
        }

        return flag;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator keeps "/data/temp2/x"
     * from counting as inside "/data/temp", and the base path itself does not match. Any
     * resolution failure returns false.
     */
    private static boolean isWithinDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            logger.error("获取文件路径失败：{}", e.getMessage());
            return false;
        }
    }

    /**
     * Index 0 keeps the name. Otherwise the index goes before the last dot, so ("r_<date>.pdf", 2)
     * gives "r_<date>_2.pdf"; a name without a dot gets it appended, so "r" gives "r_2".
     */
    private static String indexedName(String name, int index) {
        if (index == 0) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name + "_" + index : name.substring(0, dot) + "_" + index + name.substring(dot);
    }

    /**
     * The containment check is skipped when newFilePath is empty. Success is judged mainly by
     * whether the target exists after renameTo.
     */
    public static boolean moveFile(File file, String newFilePath, String newFileName) {
        if (!StringUtils.isEmpty(newFilePath)
                && !isWithinDirectory(new File(newFilePath), getFileByPath(newFilePath + File.separator + newFileName))) {
            logger.error("目标文件路径超出目录：{}-{}", newFilePath, newFileName);
            return false;
        }
        boolean isSuccess = file.renameTo(getFileByPath(newFilePath + File.separator + newFileName));
        File newNameFile = getFileByPath(newFilePath + File.separator + newFileName);
        if (newNameFile.exists()) {
            // An existing target returns true even when renameTo failed.
            return true;
        } else {
            // When renameTo reported success but the target is missing, the method still ends with
            // true.
            if (!isSuccess) {
                try {
                    logger.error("rename方式文件移动失败：{} 尝试使用org.apache.commons.io.FileUtils.moveFile", file.getName());
                    // If this throws, isSuccess stays false and false is returned. If it returns
                    // but the target is still missing, the byte copy decides the result.
                    FileUtils.moveFile(file, newNameFile);
                    File newFile = getFileByPath(newFilePath + File.separator + newFileName);
                    isSuccess = true;
                    if (!newFile.exists()) {
                        logger.error("moveFile方式文件移动失败：{} 尝试使用文件流的方式移动文件", file.getName());
                        isSuccess = copyFolder(file, newFilePath, newFileName);
                    }
                } catch (IOException e) {
                    logger.error("文件移动错误：{}", e.getMessage());
                }
                return isSuccess;
            }
            return true;
        }
    }

    /**
     * 复制文件到指定目录
     * *
     */
    public static boolean copyFolder(File in, String newFilePath, String newFileName) {
        File out = getFileByPath(newFilePath);
        if (!in.exists()) {
            logger.error(in.getAbsolutePath() + "源文件路径错误！！！");
            return false;
        }
        if (!out.exists()) {
            out.mkdirs();
        }
        try (FileInputStream fis = new FileInputStream(in);
             FileOutputStream fos = new FileOutputStream(getFileByPath(newFilePath + File.separator + newFileName))) {
            byte[] b = new byte[1024 * 5];
            int c;
            while ((c = fis.read(b)) != -1) {
                fos.write(b, 0, c);
            }
            fos.flush();
        } catch (IOException e) {
            logger.error("copyFolder-error-IOException:{}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 根据路径删除指定的目录或文件
     *
     * @param filePath 要删除的目录或文件
     * @return 删除成功返回 true，否则返回 false。
     */
    public static boolean deleteAllFile(String filePath) {
        boolean flag = false;

        File deleteFile = getFileByPath(filePath);
        if (deleteFile.exists()) { // 判断目录或文件是否存在
            if (deleteFile.isDirectory()) { // 判断是否是目录
                File[] files = deleteFile.listFiles(); // 声明目录下所有的文件 files[];
                if (files != null && files.length > 0) {
                    for (File file : files) {     // 遍历目录下所有的文件
                        boolean isDelete = file.delete();    // 删除子文件
                        logger.info("文件名：{} 是否删除：{}", file.getName(), isDelete);
                    }

                }
                flag = deleteFile.delete();    // 删除当前目录
            } else {
                try {
                    flag = deleteFile.delete(); // 为文件时调用删除文件方法
                    if (flag) {
                        logger.info("删除文件:" + filePath + "成功。");
                    } else {
                        logger.info("删除文件:" + filePath + "失败。");
                    }
                } catch (Exception e) {
                    logger.info("删除文件:" + filePath + "失败。", e);
                }
            }
        } else {
            logger.info("文件:" + filePath + "不存在");
        }

        return flag;
    }

    /**
     * True when the platform's domain context URL contains either of two fixed development
     * host-and-port strings or the text "localhost"; any other URL gives false.
     */
    public static boolean isTestEnv() {
        String clientUrl = UrlService.getDomainContextUrl();
        if (clientUrl.contains("https://dev.vendor-portal.example:1024")) {
            return true;
        }
        if (clientUrl.contains("https://dev.vendor-portal.example:2019")) {
            return true;
        }
        if (clientUrl.contains("localhost")) {
            return true;
        }
        return false;
    }

    /**
     * True for three fixed development host-and-port strings, for any URL that does not name the
     * development host, and for URLs containing "localhost". False only for other ports on the
     * development host.
     */
    public static boolean isNeedLicenseEnv() {
        String clientUrl = UrlService.getDomainContextUrl();
        if (clientUrl.contains("https://dev.vendor-portal.example:1024")) {
            return true;
        }
        if (clientUrl.contains("https://dev.vendor-portal.example:1026")) {
            return true;
        }
        if (clientUrl.contains("https://dev.vendor-portal.example:2019")) {
            return true;
        }
        if (!clientUrl.contains("dev.vendor-portal.example")) {
            return true;
        }
        if (clientUrl.contains("localhost")) {
            return true;
        }
        return false;
    }
}
