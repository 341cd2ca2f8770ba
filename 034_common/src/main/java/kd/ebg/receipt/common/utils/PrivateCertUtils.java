/*
 * Looks up a bank login's stored certificate for the current tenant, decrypts it, and writes it to
 * local disk as a private key file. getPrivateKey gets the CertInfo from the Spring-managed
 * UserCertRepository. It splits the stored text into a CipherInfo, Base64-decodes the cipher data,
 * and decrypts it with AESCipherSecurity using the cipher version recorded with it. getPrivatePath
 * builds a path per account and per login under the working directory. It calls createFile only
 * when that file is not already there.
 */
package kd.ebg.receipt.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.CertInfo;
import kd.ebg.receipt.common.model.repository.UserCertRepository;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.security.manage.CipherInfo;

import org.apache.commons.codec.binary.Base64;

public class PrivateCertUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PrivateCertUtils.class);

    /**
     * Returns null when no certificate matches the config id, login id and tenant id. Otherwise it
     * returns the decrypted bytes, turned into text by StringUtils.byteToString.
     */
    public static String getPrivateKey(String configId, String bankLoginId) {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(configId,
                bankLoginId, RequestContext.get().getTenantId());
        if (certInfo == null) {
            return null;
        }
        AESCipherSecurity cipherSecurity = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = cipherSecurity.decryptToBytes(cipherInfo.getFileBytes(), cipherInfo.getCipherVersion());
        return PrivateCertUtils.getKey(fileContent);
    }

    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // The decoded bytes are stored back on the CipherInfo, so decryptToBytes receives raw
        // bytes rather than Base64 text.
        cipherInfo.setFileBytes(Base64.decodeBase64(cipherInfo.getCipherData()));
        return cipherInfo;
    }

    private static String getKey(byte[] fileContent) {
        String key = StringUtils.byteToString(fileContent);
        return key;
    }

    /**
     * An empty path or one starting with "/" is returned unchanged and the repository is never
     * queried. In the other case privateFilePath only selects the branch and its text is not used.
     * For account 100, login L1 and file key.pem, the result is
     * <user.dir>/receipt/100/L1/private/key.pem.
     */
    public static String getPrivatePath(String configId, String bankLoginId, String privateFilePath, String fileName) {
        if (StringUtils.isEmpty(privateFilePath)) {
            return privateFilePath;
        }
        if (privateFilePath.startsWith("/")) {
            return privateFilePath;
        }
        // The key is fetched and decrypted before the existence check, so every call with a
        // relative path reads the repository.
        String privateKey = getPrivateKey(configId, bankLoginId);
        StringBuilder filePath = new StringBuilder();
        String storageRootPath = FileCommonUtils.checkPath(System.getProperty("user.dir"));
        filePath.append(storageRootPath).append(File.separator).append("receipt").append(File.separator).append(RequestContext.get().getAccountId());
        filePath.append(File.separator).append(bankLoginId);
        filePath.append(File.separator).append("private");
        String filePathPre = filePath.toString();
        StringBuilder fullPrivateFilePathBuilder = new StringBuilder(filePathPre).append(File.separator).append(fileName);
        String fullPrivateFilePath = fullPrivateFilePathBuilder.toString();
        File decodeFile = FileCommonUtils.getFileByPath(fullPrivateFilePath);
        // An existing file is reused as it is; createFile runs only when the file is missing.
        if (!decodeFile.exists()) {
            if (createFile(privateKey, filePathPre, fileName)) {
                logger.info("创建私钥文件成功-{}", fullPrivateFilePath);
            }
        }
        return fullPrivateFilePath;
    }

    /**
     * Creates any missing parent directories, deletes an existing file, creates it again, and
     * writes context as UTF-8. Any exception is wrapped by EBExceiptionUtil.serviceException and
     * rethrown, so the method either returns true or throws; it never returns false.
     */
    public static boolean createFile(String context,String filePath,String fileName){

        String fullPath = filePath + File.separator + fileName;
        try {
            File file = FileCommonUtils.getFileByPath(fullPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                boolean isDelete = file.delete();
                logger.info("文件-{}-是否删除：{}", file.getName(), isDelete);
            }
            boolean isCreate = file.createNewFile();
            logger.info("文件-{}-是否创建：{}", file.getName(), isCreate);
            // try-with-resources closes the writer and its file stream even when write throws.
            try (Writer write = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                write.write(context);
                write.flush();
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return true;
    }

}
