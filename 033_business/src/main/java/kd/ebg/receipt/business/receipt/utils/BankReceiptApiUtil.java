/*
 * Gives one account and transaction date access to the files on the front-end machine's HTTP file
 * service. listFiles fetches name-to-size lines, which the getFileByName and getFileSize methods
 * filter or sum, and downloadReceiptFileWithPath streams one file into a local directory. Every
 * call opens a new connection whose base address and remote directory are read again from the
 * thread's EBContext and bank-login configuration, so that context must be set first.
 */
package kd.ebg.receipt.business.receipt.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankLoginProxyConfig;
import kd.ebg.receipt.common.model.repository.BankLoginProxyConfigRepository;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 前置机代理获取回单（回单获取方式 receipt_achieve_way 为 "bank_login"）：通过前置机上的文件服务，
 * 按文件名前缀列出银行推送到前置机目录里的文件、累计它们的大小、把指定文件下载到本地目录。
 * <p>
 * 前置机地址取当前银行登录的前置机代理配置：EBContext.initParameter 为该银行登录解析出的代理配置
 * （aqap_proxy_config 的 proxy_host / proxy_port）；上下文中没有时取当前租户的前置机代理配置。
 * 前置机目录默认是银行登录配置 front_proxy_path，为空时是文件服务的根目录。
 * 银行版本、银行登录、租户都取当前线程的 EBContext。
 * <p>
 * 前置机文件服务协议（HTTP，参数按 UTF-8 做 URL 编码，dir 是相对文件服务根目录的目录，空或 "/" 为根目录）：
 * <ul>
 * <li>{@code GET /files?dir=<目录>&prefix=<前缀>}：200，text/plain;charset=UTF-8，
 * 目录下（不含子目录）文件名以前缀开头的每个文件一行：{@code <字节数>\t<文件名>}，前缀为空时列出全部文件；
 * 目录不存在时 404。</li>
 * <li>{@code GET /file?dir=<目录>&name=<文件名>}：200，响应体是文件内容；文件不存在时 404。</li>
 * </ul>
 * 其他状态码视为前置机异常。
 */
public class BankReceiptApiUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptApiUtil.class);

    /**
     * Connect timeout in milliseconds: 30,000, or 30 s.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;

    /**
     * Read timeout in milliseconds: 3 × 60 × 1000 = 180,000, or 3 min. It bounds each wait for
     * data, not a whole download.
     */
    private static final int READ_TIMEOUT = 3 * 60 * 1000;

    /**
     * The account and date only pick the default backup directory and label log lines; the remote
     * requests do not send them.
     */
    private final String accNo;

    private final LocalDate transDate;

    public BankReceiptApiUtil(String accNo, LocalDate transDate) {
        this.accNo = accNo;
        this.transDate = transDate;
    }

    /**
     * 下载到该账号、交易日的回单备份目录
     */
    public boolean downloadReceiptFile(String file) {
        // The backup path depends on the bank version from the context plus this account and the
        // date as formatted by LocalDateUtil.
        String destDir = FileStorageUtil.getFileBakPathByAccNoAndDate(EBContext.getContext().getBankVersionID(), accNo,
                LocalDateUtil.formatDate(transDate));
        return downloadReceiptFile(file, destDir);
    }

    public boolean downloadReceiptFile(String file, String destDir) {
        // Uses the bank login's configured front proxy path as the remote directory. A null path
        // is sent as an empty dir, which the service reads as its root.
        return downloadReceiptFileWithPath(getFrontProxyPath(), file, destDir);
    }

    /**
     * 把前置机目录 remotePath 下的文件 file 下载为 destDir/file，前置机上没有该文件时返回 false
     */
    public boolean downloadReceiptFileWithPath(String remotePath, String file, String destDir) {
        Map<String, String> params = new LinkedHashMap<>(4);
        params.put("dir", remotePath);
        params.put("name", file);
        HttpURLConnection connection = open("/file", params);
        try {
            int code = connection.getResponseCode();
            // A 404 returns false before any local directory or file is created, whereas a missing
            // directory in listFiles is an error.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                logger.info("前置机文件不存在-{}-{}-目录：{}-文件：{}", accNo, transDate, remotePath, file);
                return false;
            }
            checkResponseCode(code);
            File dir = FileCommonUtils.getFileByPath(destDir);
            // Creates the directory with any missing parents so the copy has somewhere to write.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File target = FileCommonUtils.getFileByPath(destDir, file);
            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING lets a repeat download overwrite the earlier local copy instead
                // of failing with FileAlreadyExistsException.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            logger.info("前置机文件下载完成-{}-{}-文件：{}-大小：{}", accNo, transDate, file, target.length());
            return true;
        } catch (IOException e) {
            // An IOException from the status read or the copy is logged and rethrown as
            // ReceiptException with the cause attached.
            throw linkError(e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 前置机目录下文件名以 match 开头的文件
     */
    public List<String> getFileByName(String match) {
        // Names come in the service's listing order. A null match is sent as an empty prefix,
        // which lists every file.
        return new ArrayList<>(listFiles(match).keySet());
    }

    /**
     * 前置机目录下文件名以 match 开头、以 suffix 结尾的文件
     */
    public List<String> getFileByName(String match, String suffix) {
        List<String> result = new ArrayList<>(16);
        for (String name : listFiles(match).keySet()) {
            // The suffix test is case-sensitive: with suffix ".pdf", a file ending ".PDF" is left
            // out.
            if (name.endsWith(suffix)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * 前置机目录下文件名以 match 开头的文件的总字节数
     */
    public long getFileSize(String match) {
        long size = 0;
        // Sums the listed byte counts. Files of 1,024 and 2,048 bytes give 3,072, and no matching
        // file gives 0.
        for (Long fileSize : listFiles(match).values()) {
            size += fileSize;
        }
        return size;
    }

    /**
     * 文件名 -> 字节数，保持前置机返回的顺序
     */
    private Map<String, Long> listFiles(String prefix) {
        String remotePath = getFrontProxyPath();
        Map<String, String> params = new LinkedHashMap<>(4);
        params.put("dir", remotePath);
        params.put("prefix", prefix);
        HttpURLConnection connection = open("/files", params);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ReceiptException(String.format(ResManager.loadKDString("前置机目录[%s]不存在", "BankReceiptApiUtil_0",
                        "ebg-receipt-business", new Object[0]), remotePath));
            }
            checkResponseCode(code);
            // Insertion order keeps the service's line order. A name listed twice keeps its first
            // position but takes the last size.
            Map<String, Long> files = new LinkedHashMap<>(16);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // A line with no tab (-1) or starting with one (0, so no size) is skipped.
                    if (tab <= 0) {
                        continue;
                    }
                    // Everything after the first tab is the name, so "512\tr1.pdf" maps r1.pdf to
                    // 512. A size that is not a number raises NumberFormatException, which is
                    // reported below like a link error.
                    files.put(line.substring(tab + 1), Long.parseLong(line.substring(0, tab).trim()));
                }
            }
            logger.info("前置机文件列表-{}-{}-目录：{}-前缀：{}-文件数：{}", accNo, transDate, remotePath, prefix, files.size());
            return files;
        } catch (IOException | NumberFormatException e) {
            throw linkError(e);
        } finally {
            connection.disconnect();
        }
    }

    private String getFrontProxyPath() {
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class,
                EBContext.getContext().getBankLoginID());
        return bankFtpProperties.getFrontProxyPath();
    }

    private HttpURLConnection open(String path, Map<String, String> params) {
        // Only values are URL-encoded as UTF-8, and a null value becomes an empty string. For a
        // null dir and prefix "R 1", the query is ?dir=&prefix=R+1.
        StringBuilder url = new StringBuilder(getBaseUrl()).append(path);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue() == null ? "" : param.getValue();
            url.append(separator).append(param.getKey()).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            separator = '&';
        }
        try {
            // openConnection does not connect yet. The request goes out at the caller's first
            // getResponseCode, and each caller disconnects in finally.
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            return connection;
        } catch (IOException e) {
            throw linkError(e);
        }
    }

    /**
     * Prefers the proxy configuration already resolved into the context and falls back to the
     * tenant's record looked up by custom ID. Host and port are trimmed before use.
     */
    private String getBaseUrl() {
        EBContext context = EBContext.getContext();
        BankLoginProxyConfig proxyConfig = context.getProxyConfig();
        if (proxyConfig == null) {
            proxyConfig = SpringContextUtil.getBean(BankLoginProxyConfigRepository.class).findById(context.getCustomID());
        }
        if (proxyConfig == null || EBGStringUtils.isEmpty(proxyConfig.getProxyHost()) || EBGStringUtils.isEmpty(proxyConfig.getProxyPort())) {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行登录[%s]未配置前置机代理地址", "BankReceiptApiUtil_1",
                    "ebg-receipt-business", new Object[0]), context.getBankLoginID()));
        }
        return "http://" + proxyConfig.getProxyHost().trim() + ":" + proxyConfig.getProxyPort().trim();
    }

    private void checkResponseCode(int code) {
        // Only 200 is accepted; a 204 or a 500 is treated as a front-end machine fault.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new ReceiptException(String.format(ResManager.loadKDString("前置机文件服务返回异常状态码：%s", "BankReceiptApiUtil_2",
                    "ebg-receipt-business", new Object[0]), code));
        }
    }

    private ReceiptException linkError(Exception e) {
        // Logs with the account and date and returns the exception, with its original cause, for
        // the caller to throw.
        logger.error("访问前置机文件服务异常-" + accNo + "-" + transDate + "：" + e.getMessage(), e);
        return new ReceiptException(String.format(ResManager.loadKDString("访问前置机文件服务异常：%s", "BankReceiptApiUtil_3",
                "ebg-receipt-business", new Object[0]), e.getMessage()), e);
    }
}
