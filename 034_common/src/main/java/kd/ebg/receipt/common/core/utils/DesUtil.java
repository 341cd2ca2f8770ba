/*
 * Decrypts certificate content and stored passwords through the AESCipherSecurity bean from the
 * Spring context. Values marked with cipher version 0 are not decrypted. For passwords, such a
 * value is re-encrypted and written back to its source record, so later reads take the normal
 * decrypt path.
 */
package kd.ebg.receipt.common.core.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.security.manage.CipherInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 证书文件和证书密码的解密，密文格式见 AESCipherSecurity。版本 0 的值是加版本号之前保存的旧数据，
 * 没有经过 AESCipherSecurity 加密，原样返回；密码在读到旧数据时按当前版本加密后写回原记录。
 */
public class DesUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DesUtil.class);

    /**
     * 解密证书（私钥/公钥文件）内容。
     *
     * @param cipherBytes   Base64 解码后的证书密文
     * @param customId      证书记录所属的客户号
     * @param cipherVersion 密文版本，来自保存值的 "|版本" 后缀
     * @param certId        证书记录 ID
     */
    public static byte[] decryptProxyCert(byte[] cipherBytes, String customId, int cipherVersion, String certId) {
        // Null and empty input are returned as the same reference.
        if (cipherBytes == null || cipherBytes.length == 0) {
            return cipherBytes;
        }
        if (cipherVersion == 0) {
            logger.info("证书[{}-{}]为无版本的旧数据，不做解密", customId, certId);
            return cipherBytes;
        }
        return getCipherSecurity().decryptToBytes(cipherBytes, cipherVersion);
    }

    /**
     * 解密保存在 entity 表 field 字段中的密码。
     *
     * @param cipher   保存的值（"Base64密文|版本"）
     * @param tenantId 记录所属的租户（custom_id）
     * @param entity   实体名，例如 aqap_proxy_config
     * @param id       记录 ID
     * @param field    字段名，例如 private_key_secret
     */
    public static String decryptPwd(String cipher, String tenantId, String entity, String id, String field) {
        if (StringUtils.isEmpty(cipher)) {
            return cipher;
        }
        AESCipherSecurity cipherSecurity = getCipherSecurity();
        CipherInfo cipherInfo = cipherSecurity.getCipherInfo(cipher);
        // The version is read from the saved value itself. Any non-zero version is decrypted as a
        // whole string.
        if (cipherInfo.getCipherVersion() != 0) {
            return cipherSecurity.decrypt(cipher);
        }
        // The write-back happens before returning, but its failures are only logged, so the caller
        // still receives the stored value.
        updateCipher(entity, id, tenantId, field, cipherSecurity.encrypt(cipher));
        return cipher;
    }

    private static void updateCipher(String entity, String id, String tenantId, String field, String cipherData) {
        // Without an id there is no record to update, so re-encryption is skipped.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        try {
            // The filter matches both id and custom_id, so only the record of that tenant is
            // rewritten. A non-numeric id throws here and is caught below.
            QFilter filter = QFilter.of("id=? and custom_id=?", new Object[]{Long.parseLong(id), tenantId});
            // Only the one field is loaded and saved back.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(entity, field, filter.toArray());
            if (object != null) {
                object.set(field, cipherData);
                SaveServiceHelper.update(new DynamicObject[]{object});
            }
        } catch (Exception e) {
            logger.error("密码重新加密保存失败：" + e.getMessage());
        }
    }

    private static AESCipherSecurity getCipherSecurity() {
        // Looked up on every call rather than cached in a field.
        return SpringContextUtil.getBean(AESCipherSecurity.class);
    }
}
