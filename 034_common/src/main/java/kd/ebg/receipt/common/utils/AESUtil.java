/*
 * Decrypts stored configuration values and moves values still in an older cipher format to the
 * format of the AESCipherSecurity bean. desEncrypt(data, id) asks the bean which cipher version
 * the text has. Version 0 is decrypted with this class's fixed key and IV, re-encrypted by the
 * bean and written back to the bank login config record with that id. Any other version goes
 * straight to the bean. unencryptedDesEncrypt wraps this so that empty input or any failure
 * returns the input unchanged.
 */
package kd.ebg.receipt.common.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.security.manage.CipherInfo;

import org.apache.commons.codec.binary.Base64;

public class AESUtil {
    static EBGLogger logger = EBGLogger.getInstance().getLogger(AESUtil.class);
    private static String KI = "<KI_PLACEHOLDER>";
    private static String IV = "<IV_PLACEHOLDER>";

    /**
     * The input is Base64 text, and key and IV bytes come from the platform default charset. With
     * NoPadding, any trailing fill bytes stay in the resulting string; unencryptedDesEncrypt trims
     * them away.
     */
    public static String desEncrypt(String data, String key, String iv) {
        try {
            byte[] encrypted1 = new Base64().decode(data);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            byte[] original = cipher.doFinal(encrypted1);
            String originalString = new String(original);
            return originalString;
        } catch (Exception e) {
            // Because the input is returned on any failure, a caller cannot tell a failed
            // decryption from text that was never encrypted.
            return data;
        }
    }

    /**
     * This always uses the bean's current format, the same one the version-0 path writes back.
     */
    public static String encrypt(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        return security.encrypt(data);
    }

    public static String desEncrypt(String data, String id) {
        AESCipherSecurity cipherSecurity = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = cipherSecurity.getCipherInfo(data);
        int version = cipherInfo.getCipherVersion();
        String plainData = "";
        if (version == 0) {
            // 旧版本密文：用固定密钥解密后，按新方式重新加密并保存
            plainData = desEncrypt(data, KI, IV);
            String toUpdateCipherData = cipherSecurity.encrypt(plainData);
            // The write-back is matched by id within the current tenant; a failure there is only
            // logged, and the decrypted value is still returned.
            updateCipher("aqap_bank_login_config", id, "bank_config_value", toUpdateCipherData);
        } else {
            plainData = cipherSecurity.decrypt(data);
        }
        return plainData;
    }

    /**
     * Null or empty data is returned at once, and a null result from desEncrypt also falls back to
     * the input.
     */
    public static String unencryptedDesEncrypt(String data, String id) {
        if (StringUtils.isEmpty(data)) {
            return data;
        }
        String result = null;
        try {
            result = AESUtil.desEncrypt(data, id);
        } catch (Exception e) {
            return data;
        }
        return result != null ? result.trim() : data;
    }

    private static void updateCipher(String entity, String id, String column, String toUpdateCipherData) {
        try {
            if (StringUtils.isNotEmpty(id)) {
                // Long.parseLong throws for a non-numeric id; the catch below turns that into a
                // log entry.
                QFilter filter = QFilter.of("id=? and custom_id=?", new Object[]{Long.parseLong(id), RequestContext.get().getTenantId()});
                DynamicObject object = BusinessDataServiceHelper.loadSingle(entity, column, filter.toArray());
                if (object != null) {
                    object.set(column, toUpdateCipherData);
                    SaveServiceHelper.update(new DynamicObject[]{object});
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

}
