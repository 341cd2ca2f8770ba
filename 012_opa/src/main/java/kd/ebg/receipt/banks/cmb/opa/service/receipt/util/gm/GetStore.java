/*
 * Loads key material for the current request from certificate repositories and returns it as a
 * string. aes_key and rsa_key come from the user certificate store, looked up with the request
 * context's bank login ID and custom ID. The bank public key and the platform RSA private key come
 * from the platform store, keyed by bank version ID and a fixed config name. Every getter follows
 * the same steps: fetch the record, throw a service exception if it is absent, unwrap the stored
 * content into a CipherInfo, decode it from Base64, decrypt it with DesUtil using the record's
 * custom and cert IDs, then convert the bytes to a string. The request context must be set before
 * any getter is called.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.DesUtil;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.CertInfo;
import kd.ebg.receipt.common.model.repository.CertRepository;
import kd.ebg.receipt.common.model.repository.UserCertRepository;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.security.manage.CipherInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class GetStore {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GetStore.class);

    public static String getAES() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        // The literal "aes_key" is passed as the first argument, followed by the login ID and the
        // custom ID. Keep this argument order if the lookup is changed.
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID("aes_key", RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取AES私钥证书失败，请先配置AES私钥证书", "GetStore_0", "ebg-receipt-banks-cmb-opa"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String key = getKey(fileContent);
        return key;
    }

    public static String getBank() {
        CertRepository certRepository = SpringContextUtil.getBean(CertRepository.class);
        // This lookup depends only on the bank version, so every login of the same version gets
        // the same bank public key.
        CertInfo certInfo = certRepository.findPlateFormCertByBankVersionIDAndBankConfigID(RequestContextUtils.getRequestContext().getBankVersionID(), "plateForm_public_certInfo");
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书失败，联系银企云管理员配置银行公钥证书", "GetStore_1", "ebg-receipt-banks-cmb-opa"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String key = getKey(fileContent);
        return key;
    }

    public static String getRSA() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID("rsa_key", RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取RSA私钥证书失败，请先配置RSA私钥证书", "GetStore_2", "ebg-receipt-banks-cmb-opa"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String key = getKey(fileContent);
        return key;
    }

    public static String getPlateFormRSA() {
        CertRepository certRepository = SpringContextUtil.getBean(CertRepository.class);
        CertInfo certInfo = certRepository.findPlateFormCertByBankVersionIDAndBankConfigID(RequestContextUtils.getRequestContext().getBankVersionID(), "plateForm_private_certInfo");
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书失败，联系银企云管理员配置平台级RSA私钥证书", "GetStore_3", "ebg-receipt-banks-cmb-opa"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String key = getKey(fileContent);
        return key;
    }

    /**
     * Fills CipherInfo.fileBytes from its Base64 cipher data and returns the same object. Version
     * 0 uses the JDK decoder, which throws IllegalArgumentException on characters outside the
     * Base64 alphabet. Other versions use commons-codec decodeBase64, which skips such characters
     * instead.
     */
    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(java.util.Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    private static String getKey(byte[] fileContent) {
        return StringUtils.byteToString(fileContent);
    }
}
