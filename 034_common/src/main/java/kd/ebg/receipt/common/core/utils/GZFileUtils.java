/*
 * Unpacks archives to disk: either a single gzip stream into one named output file, or every entry
 * of a zip archive into a target directory. Both public methods report success as a boolean and
 * log failures instead of throwing. The zip path resolves each entry against the target directory
 * and rejects any entry whose canonical path falls outside it, using the private path check at the
 * end.
 */
package kd.ebg.receipt.common.core.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class GZFileUtils {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GZFileUtils.class);

    /**
     * Streams the decompressed bytes in 1 KB chunks into the output file, creating or overwriting
     * it. Any exception, such as a missing source or a bad gzip header, is logged and becomes
     * false.
     */
    public static boolean unGzFile(String gzipFilePath, String ouputfile) {
        logger.info("CIB_DC: 文件路径：{} GZ文件存在", gzipFilePath);
        try (FileInputStream fileInputStream = new FileInputStream(gzipFilePath);
             GZIPInputStream gis = new GZIPInputStream(fileInputStream);
             FileOutputStream fileOutputStream = new FileOutputStream(ouputfile);
             BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);) {

            byte[] buffer = new byte[1024];
            int count;
            while ((count = gis.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            logger.info("CIB_DC: 文件：{} GZ解压缩成功", gzipFilePath);
            // The true result stands only if the resources then close without error; a failure
            // while the buffered stream flushes on close is still caught and yields false.
            return true;

        } catch (Exception exception) {
            logger.info("CIB_DC: 文件：{} GZ解压缩失败", gzipFilePath, exception);
            return false;
        }
    }

    /**
     * Creates the target directory when it is absent, then extracts entries in archive order. Any
     * IOException, including the out-of-directory rejection, stops extraction and returns false,
     * and files already written stay on disk.
     */
    public static boolean unZipFiles(String zipFilePath, String descDir) {
        boolean flag = false;
        File zipFile = FileCommonUtils.getFileByPath(zipFilePath);
        File pathFile = FileCommonUtils.getFileByPath(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        try (ZipFile zip = new ZipFile(zipFile);) {

            for (Enumeration<? extends ZipEntry> entries = zip.getEntries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                try (InputStream in = zip.getInputStream(entry)) {
                    // Joins with '/' and turns every '*' in the entry name into '/', so the
                    // parent-directory cut below treats those as separators too.
                    String outPath = (descDir + "/" + zipEntryName).replaceAll("\\*", "/");
                    // An entry such as "../x" resolves outside descDir and aborts the whole
                    // extraction, not just that entry.
                    if (!isInsideDir(pathFile, FileCommonUtils.getFileByPath(outPath))) {
                        throw new IOException("解压路径超出目标目录: " + zipEntryName);
                    }
                    //判断路径是否存在,不存在则创建文件路径
                    File file = FileCommonUtils.getFileByPath(outPath.substring(0, outPath.lastIndexOf('/')));
                    // For a directory entry "d/", outPath ends in '/', so the cut above yields the
                    // directory itself; it is created here and then skipped by the isDirectory
                    // check.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    //判断文件全路径是否为文件夹,如果是则不需要解压
                    if (FileCommonUtils.getFileByPath(outPath).isDirectory()) {
                        continue;
                    }
                    logger.info("准备解压: " + outPath);
                    // An existing file at outPath is overwritten.
                    try (OutputStream out = new FileOutputStream(outPath)) {
                        byte[] buf1 = new byte[1024 * 4];
                        int len;
                        while ((len = in.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                        logger.info("解压" + outPath + " 完成。");
                    }
                }
            }
            flag = true;
        } catch (IOException exception) {
            logger.error("解压缩失败:" + exception.getMessage(), exception);
        }

        return flag;
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The base gets
     * a trailing separator so that a sibling such as "/data/out2" does not pass as inside
     * "/data/out"; the base itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }


}
