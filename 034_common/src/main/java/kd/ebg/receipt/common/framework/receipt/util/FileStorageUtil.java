/*
 * Builds, and creates on disk, the local folders where receipt and statement files are kept. Each
 * public method passes a fixed top folder plus its own segments to getPath. getPath prefixes the
 * working directory, the receipt folder and the current request's account id, and checks each
 * segment in appendPart. It then makes the folder and returns its path as a string, holding no
 * state between calls.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * 回单、对账单文件的本地存放目录。所有目录都在 user.dir/receipt/&lt;数据中心账号&gt;/ 下：
 * <ul>
 * <li>bak/&lt;银行版本或银行登录&gt;[/&lt;账号&gt;/&lt;日期&gt;]：回单文件；</li>
 * <li>batch/&lt;银行版本&gt;/&lt;日期&gt;：按交易日批量下载（解压）的回单文件；</li>
 * <li>reconciliation/&lt;银行版本或银行登录&gt;[/&lt;账号&gt;/&lt;日期&gt;]：对账单文件。</li>
 * </ul>
 * 相同参数总是得到相同目录，取目录时目录已创建好。每一段都不能含路径分隔符或 ".."，否则视为非法路径。
 */
public class FileStorageUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileStorageUtil.class);

    private static final String RECEIPT_DIR = "receipt";
    private static final String BAK_DIR = "bak";
    private static final String BATCH_DIR = "batch";
    private static final String RECONCILIATION_DIR = "reconciliation";

    /**
     * key 为银行版本号或银行登录号。
     */
    public static String getFileBakPath(String key) {
        return getPath(BAK_DIR, key);
    }

    /**
     * dateStr 一般为 yyyyMMdd，也可以是 "Temp" 之类的临时目录名。
     */
    public static String getFileBakPathByAccNoAndDate(String bankVersionId, String accNo, String dateStr) {
        return getPath(BAK_DIR, bankVersionId, accNo, dateStr);
    }

    public static String getFileBatchBakPathByTransDate(String bankVersionId, String dateStr) {
        return getPath(BATCH_DIR, bankVersionId, dateStr);
    }

    public static String getReconciliationFileBakPath(String bankLoginId) {
        return getPath(RECONCILIATION_DIR, bankLoginId);
    }

    /**
     * 对账单不按账号获取的银行 accNo 为空，此时目录中没有账号一级。
     */
    public static String getReconciliationFileBakPathByAccNoAndDate(String bankVersionId, String accNo, String dateStr) {
        return getPath(RECONCILIATION_DIR, bankVersionId, accNo, dateStr);
    }

    /**
     * Blank segments, including a missing account id, are dropped rather than rejected, so parts
     * (bak, v1, empty, d1) yield .../receipt/<account>/bak/v1/d1. A failed mkdirs is only logged,
     * so the returned folder may not exist, and a caller's later write there would fail.
     */
    private static String getPath(String... parts) {
        StringBuilder path = new StringBuilder(FileCommonUtils.checkPath(System.getProperty("user.dir")));
        path.append(File.separator).append(RECEIPT_DIR);
        // Outside a request context the account level is left out, so such calls share one folder
        // tree that has no account segment.
        String accountId = RequestContext.get() == null ? null : RequestContext.get().getAccountId();
        appendPart(path, accountId);
        for (String part : parts) {
            appendPart(path, part);
        }
        String result = FileCommonUtils.checkPath(path.toString());
        File dir = FileCommonUtils.getFileByPath(result);
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warn("创建回单文件目录失败：{}", result);
        }
        return result;
    }

    private static void appendPart(StringBuilder path, String part) {
        if (StringUtils.isEmpty(part)) {
            return;
        }
        // Both slash kinds are rejected on every operating system. Dots are refused only as a
        // whole segment, so "a..b" passes while "a/b" or ".." throws ReceiptException.
        if (part.contains("/") || part.contains("\\") || "..".equals(part) || ".".equals(part)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("非法的访问路径:%s",
                    "FileStorageUtil_0", "ebg-receipt-common"), part));
        }
        path.append(File.separator).append(part);
    }
}
