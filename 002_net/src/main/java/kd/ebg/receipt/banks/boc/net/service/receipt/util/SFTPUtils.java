/*
 * Opens, caches, uses and closes SFTP channels to the bank's file server through JSch. getInstance
 * returns one lazily created shared instance. getSftp(bankLoginId) reuses a cached channel keyed
 * by customer id, host, port and user, and opens a new one through getSftp() and connect only when
 * the cached one is missing or dead. Setup errors become a ConnectionException with a localized
 * message. downloadSingleFile and close act on a channel obtained this way.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ConnectionException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;

public class SFTPUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SFTPUtils.class);
    private static SFTPUtils instance = null;
    /**
     * Login id stored by the last getSftp(bankLoginId) call and read by getSftp() to pick the
     * configuration; shared by every caller of the singleton.
     */
    private String bankLoginId;
    /**
     * Open channels keyed by customer id, host, port and user name joined without separators;
     * static, so shared across all callers.
     */
    private static Map<String, ChannelSftp> activeSFTPMap = new ConcurrentHashMap<>(8);

    /**
     * Lazy creation under the class lock, so concurrent first calls still get a single instance.
     */
    public synchronized static SFTPUtils getInstance() {
        if (instance == null) {
            instance = new SFTPUtils();
        }

        return instance;
    }

    private SFTPUtils() {
    }

    public boolean isAbort(ChannelSftp sftp) {
        return !this.isWorking(sftp);
    }

    public boolean isWorking(ChannelSftp sftp) {
        // A null lookup result counts as not working, so isAbort treats a missing cache entry like
        // a dead channel.
        return sftp != null && sftp.isConnected() && !sftp.isClosed();
    }

    public synchronized ChannelSftp getSftp(String bankLoginId) {
        // Must be stored before getSftp() runs, because that method reads this field instead of
        // taking a parameter.
        this.bankLoginId = bankLoginId;
        String customId = EBContext.getContext().getCustomID();
        BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class);
        String ip = ftpProperties.getBankFtpIP();
        int port = ftpProperties.getBankFtpPort();
        String userName = ftpProperties.getUserName();
        String sftpName = (new StringBuilder(customId)).append(ip).append(port).append(userName).toString();
        ChannelSftp sftp = activeSFTPMap.get(sftpName);
        // A missing or dead channel is replaced and its map entry overwritten; a working one is
        // reused as it is.
        if (this.isAbort(sftp)) {
            sftp = this.getSftp();
            activeSFTPMap.put(sftpName, sftp);
        }

        return sftp;
    }

    public synchronized ChannelSftp getSftp() {
        ChannelSftp sftp = null;

        try {
            BankFtpProperties ftpProperties;
            // With no login id stored, the default configuration is loaded; otherwise the one for
            // that login id.
            if (StringUtils.isEmpty(this.bankLoginId)) {
                ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class);
            } else {
                ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, this.bankLoginId);
            }

            // Host, a non-zero port and user name are required; each missing value throws a
            // ReceiptException, which the catch below rewraps as a ConnectionException.
            if (StringUtils.isEmpty(ftpProperties.getBankFtpIP())) {
                throw new ReceiptException(RetryErrorEnum.BANK_FTP_IP_IS_EMPTY.getMsg());
            }

            if (ftpProperties.getBankFtpPort() == 0) {
                throw new ReceiptException(RetryErrorEnum.BANK_FTP_PORT_IS_EMPTY.getMsg());
            }

            if (StringUtils.isEmpty(ftpProperties.getUserName())) {
                throw new ReceiptException(RetryErrorEnum.FTP_USER_NAME_IS_EMPTY.getMsg());
            }

            sftp = this.connect(ftpProperties.getBankFtpIP(), ftpProperties.getBankFtpPort(), ftpProperties.getUserName(), ftpProperties.getPassword(), ftpProperties.getCertPath());
            logger.info("中行-建立SFTP连接成功。");
        } catch (Exception e) {
            String msg = ResManager.loadKDString("SFTP服务异常:", "SFTPUtils_0", "ebg-receipt-banks-boc-net", new Object[0]);
            // The message is chosen by matching the lower-cased exception text: auth fail points
            // at account and password, connection refused at host and port, and anything else gets
            // the original message appended.
            if (e.getMessage().toLowerCase(Locale.ENGLISH).contains("auth fail")) {
                msg = ResManager.loadKDString("建立SFTP连接发生异常：登录验证失败，请检查配置的SFTP的账号和密码是否正确。", "SFTPUtils_1", "ebg-receipt-banks-boc-net", new Object[0]);
            } else if (e.getMessage().toLowerCase(Locale.ENGLISH).contains("connection refused")) {
                msg = ResManager.loadKDString("建立SFTP连接发生异常：登录验证失败，请检查配置SFTP的IP和端口是否正确。", "SFTPUtils_2", "ebg-receipt-banks-boc-net", new Object[0]);
            } else {
                msg = msg + e.getMessage();
            }

            logger.info("中行sftp异常：{}", msg);
            throw new ConnectionException(msg, e.getCause());
        }

        return sftp;
    }

    public ChannelSftp connect(String host, int port, String username, String ftpPassword, String ftpCertPath) throws Exception {
        ChannelSftp sftp = null;

        try {
            JSch jsch = new JSch();
            logger.info("准备建立FTP连接。");
            // A key file is added only when a certificate path is set, and a password only when
            // one is set, so either or both can authenticate.
            if (!StringUtils.isEmpty(ftpCertPath)) {
                jsch.addIdentity(ftpCertPath);
            }

            Session session = jsch.getSession(username, host, port);
            // 180000 ms (three minutes) serves as both the session timeout and the channel connect
            // timeout.
            int timeout = 180000;
            session.setTimeout(timeout);
            Properties config = new Properties();
            config.setProperty("StrictHostKeyChecking", "no");
            session.setConfig(config);
            if (!StringUtils.isEmpty(ftpPassword)) {
                session.setPassword(ftpPassword);
            }

            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect(timeout);
            sftp = (ChannelSftp) channel;
            logger.info("Connected to " + host + ".");
            return sftp;
        } catch (Exception e) {
            logger.error("SFTP服务异常:建立FTP连接出错。", e);
            // Logged and rethrown unchanged, so getSftp() does the message mapping.
            throw e;
        }
    }

    public void close(ChannelSftp sftp) {
        try {
            // Only a working channel is closed, session first and then channel; a null or already
            // closed channel is left alone.
            if (this.isWorking(sftp)) {
                this.clear(sftp.getSession());
                sftp.disconnect();
            }
        } catch (JSchException e) {
            logger.error("关闭SFTP连接出错", e);
        }

    }

    public boolean downloadSingleFile(String directory, String downloadFile, String saveFile, ChannelSftp sftp) {
        try {
            if (!StringUtils.isEmpty(directory)) {
                logger.info("切换到ftp目录：" + directory);
                // cd changes the channel's working directory, which stays in effect for later
                // calls on the same cached channel.
                sftp.cd(directory);
            }

            // Failure never returns false: an SftpException is rethrown as a ReceiptException, so
            // true is the only value returned.
            sftp.get(downloadFile, saveFile);
            logger.info("下载文件" + downloadFile + "到" + saveFile + "成功");
            return true;
        } catch (SftpException e) {
            logger.error("下载文件" + downloadFile + "失败：", e);
            throw new ReceiptException(ResManager.loadKDString("SFTP服务异常:", "SFTPUtils_0", "ebg-receipt-banks-boc-net", new Object[0]), e);
        }
    }

    private void clear(Session session) {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }

    }
}
