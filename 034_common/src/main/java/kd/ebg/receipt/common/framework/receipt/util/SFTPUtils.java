/*
 * Opens SFTP channels through JSch and runs downloads, listings, and size and directory checks on
 * a channel the caller passes in. BankFtpProperties are resolved by bank login id, tried in this
 * order: an explicit argument, then a per-thread value from setBankLoginId, then the current
 * EBContext login id, then the default configuration. The no-arg getSftp consumes the per-thread
 * value, so setBankLoginId must run on the same thread first. Callers own each channel and end it
 * with close.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ConnectionException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class SFTPUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SFTPUtils.class);
    private static SFTPUtils instance = null;
    /**
     * The login id is stored per thread on the shared instance, so concurrent threads never see
     * each other's value. It is removed after a single read.
     */
    private final ThreadLocal<String> threadBankLoginId = new ThreadLocal<>();

    public synchronized static SFTPUtils getInstance() {
        if (instance == null) {
            instance = new SFTPUtils();
        }
        return instance;
    }

    private SFTPUtils() {

    }

    public boolean isAbort(ChannelSftp sftp) {
        return !isWorking(sftp);
    }

    /**
     * A channel counts as working only when it is non-null, connected and not closed. close relies
     * on this check.
     */
    public boolean isWorking(ChannelSftp sftp) {
        if (sftp == null || !sftp.isConnected() || sftp.isClosed()) {
            return false;
        }
        return true;
    }

    public void setBankLoginId(String loginId) {
        threadBankLoginId.set(loginId);
    }

    //SFTP建立连接
    public ChannelSftp getSftp(String loginId) {
        return openSftp(loginId);
    }

    public ChannelSftp getSftp() {
        String loginId = threadBankLoginId.get();
        threadBankLoginId.remove();
        return openSftp(loginId);
    }

    /**
     * An empty IP, a port of 0 or an empty user name is thrown inside the try, so these too come
     * out as ConnectionException. The error text is lowercased before matching. "auth fail" gives
     * a credentials hint, "connection refused" gives an IP and port hint, and anything else gets
     * the generic prefix followed by the original message.
     */
    private ChannelSftp openSftp(String loginId) {
        ChannelSftp sftp = null;
        try {
            String bankLoginId = EBGStringUtils.isEmpty(loginId) ? EBContext.getContext().getBankLoginID() : loginId;
            BankFtpProperties ftpProperties;
            if (EBGStringUtils.isEmpty(bankLoginId)) {
                ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class);
            } else {
                ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
            }

            if (EBGStringUtils.isEmpty(ftpProperties.getBankFtpIP())) {
                throw new ReceiptException(RetryErrorEnum.BANK_FTP_IP_IS_EMPTY.getMsg());
            }
            if (ftpProperties.getBankFtpPort() == 0) {
                throw new ReceiptException(RetryErrorEnum.BANK_FTP_PORT_IS_EMPTY.getMsg());
            }
            if (EBGStringUtils.isEmpty(ftpProperties.getUserName())) {
                throw new ReceiptException(RetryErrorEnum.FTP_USER_NAME_IS_EMPTY.getMsg());
            }
            sftp = this.connect(
                    ftpProperties.getBankFtpIP(),
                    ftpProperties.getBankFtpPort(),
                    ftpProperties.getUserName(),
                    ftpProperties.getPassword(),
                    ftpProperties.getCertPath());
            logger.info("建立SFTP连接成功。");
        } catch (Exception e) {
            String msg = ResManager.loadKDString("SFTP服务异常：", "SFTPUtils_0", "ebg-receipt-common", new Object[0]);
            String errorMsg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            if (errorMsg.contains("auth fail")) {
                msg = ResManager.loadKDString("建立SFTP连接发生异常：登录验证失败，请检查配置的SFTP的账号和密码是否正确。", "SFTPUtils_1", "ebg-receipt-common", new Object[0]);
            } else if (errorMsg.contains("connection refused")) {
                msg = ResManager.loadKDString("建立SFTP连接发生异常：登录验证失败，请检查配置SFTP的IP和端口是否正确。", "SFTPUtils_2", "ebg-receipt-common", new Object[0]);
            } else {
                msg += e.getMessage();
            }
            logger.info(msg, e);
            throw new ConnectionException(msg, e.getCause());
        }
        return sftp;
    }

    /**
     * When a key file path is given, it is added as an identity. A password is set only when it is
     * non-empty, so both key-only and password logins work. The session timeout and the channel
     * connect timeout are each 3 * 60 * 1000 = 180000 ms. StrictHostKeyChecking "no" lets the
     * session connect without a known-hosts entry. Errors are logged and rethrown unchanged.
     */
    public ChannelSftp connect(String host, int port, String username, String ftpPassword, String ftpCertPath) throws Exception {
        ChannelSftp sftp = null;
        try {
            JSch jsch = new JSch();

            logger.info("准备建立FTP连接。");
            if (!EBGStringUtils.isEmpty(ftpCertPath)) {
                jsch.addIdentity(ftpCertPath);
            }

            Session session = jsch.getSession(username, host, port);
            session.setTimeout(3 * 60 * 1000);
            Properties config = new Properties();
            config.setProperty("StrictHostKeyChecking", "no");
            session.setConfig(config);

            if (!EBGStringUtils.isEmpty(ftpPassword)) {
                session.setPassword(ftpPassword);
            }
            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect(3 * 60 * 1000);

            sftp = (ChannelSftp) channel;
            logger.info("Connected to " + host + ".");
        } catch (Exception e) {
            logger.error("SFTP服务异常:建立FTP连接出错。", e);
            throw e;
        }
        return sftp;
    }


    //SFTP关闭连接
    public void close(ChannelSftp sftp) {
        try {
            if (isWorking(sftp)) {
                clear(sftp.getSession());
                sftp.disconnect();
            }
        } catch (JSchException e) {
            logger.error("关闭SFTP连接出错", e);
        }
    }

    //从SFTP下载文件
    public boolean downloadSingleFile(String directory, String downloadFile, String saveFile,
                                      ChannelSftp sftp) {
        try {
            if (!EBGStringUtils.isEmpty(directory)) {
                logger.info("切换到ftp目录：" + directory);
                sftp.cd(directory);
            }

            File file = FileCommonUtils.getFileByPath(saveFile);
            if (!file.exists()) {
                file.mkdirs();
            }

            sftp.get(downloadFile, saveFile);
            logger.info("下载文件" + downloadFile + "到" + saveFile + "成功");
            return true;
        } catch (SftpException e) {
            logger.error("下载文件" + downloadFile + "失败：", e);
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("SFTP服务异常:%s", "SFTPUtils_4", "ebg-receipt-common", new Object[0]), e.getMessage()), e);
        }
    }

    //查看SFTP文件
    public Vector listFiles(String directory, ChannelSftp sftp) throws SftpException {
        return sftp.ls(directory);
    }

    //查看ftp服务器回单文件夹的文件列表
    public Vector listFile(String directory, String fileName, ChannelSftp sftp) {
        if (!EBGStringUtils.isEmpty(directory)) {
            fileName = directory.endsWith("/") ? directory + fileName : directory + "/" + fileName;
        }
        logger.info("SFTP遍历文件目录：{}", fileName);
        try {
            return sftp.ls(fileName);
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("SFTP服务异常:", "SFTPUtils_3", "ebg-receipt-common", new Object[0]), e);
        }
    }

    /**
     * lstat does not follow symbolic links, so a link to a directory gives false. Any error,
     * including a missing path, also gives false.
     */
    public boolean isDirExist(String directory, ChannelSftp sftp) {
        boolean isDirExistFlag = false;
        try {
            SftpATTRS sftpATTRS = sftp.lstat(directory);
            return sftpATTRS.isDir();
        } catch (Exception e) {
            return isDirExistFlag;
        }
    }

    public long getFileSize(String fileName, ChannelSftp sftp) throws SftpException {
        return getFileSize("", fileName, sftp);
    }

    /**
     * Reads the size from the first ls entry. An empty listing gives 0, so a missing file and an
     * empty file both read as 0.
     */
    public long getFileSize(String directory, String fileName, ChannelSftp sftp) throws SftpException {
        long size = 0;
        Vector files = listFile(directory, fileName, sftp);
        if (files.size() == 0) {
            // 文件不存在
            return size;
        }
        ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) files.get(0);
        size = file.getAttrs().getSize();
        return size;
    }

    private void clear(Session session) {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }
}
