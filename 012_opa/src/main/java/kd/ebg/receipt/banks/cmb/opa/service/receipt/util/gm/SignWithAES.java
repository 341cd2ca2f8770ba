/*
 * Provides the AES side of the non-SM path: MsgPacker encrypts the wrapped request with
 * encryptAES256Str, and MsgParser decrypts responses with the one-argument decryptAES256. Both
 * take the key string from GetStore.getAES and use its raw bytes. Both then run
 * AES/ECB/PKCS7Padding from the Bouncy Castle provider and exchange ciphertext as Base64 text.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignWithAES {

    static String ECB_MODE = "AES/ECB/PKCS7Padding";
    static String GCM_MODE = "AES/GCM/PKCS7Padding";

    private static Cipher getAESCipher(String mode, SecretKeySpec key, int type) {
        // addProvider leaves an already installed provider in place and returns -1, so calling it
        // on every cipher build does not stack copies.
        Security.addProvider(new BouncyCastleProvider());
        try {
            // Only the text GCM, in any case, selects the GCM transformation; every caller in this
            // file passes ECB.
            if ("GCM".equalsIgnoreCase(mode)) {
                Cipher cipherInstance = null;
                cipherInstance = Cipher.getInstance(GCM_MODE, "BC");
                cipherInstance.init(type, key, new GCMParameterSpec(128, "".getBytes()));
                return cipherInstance;
            } else {
                Cipher cipherInstance = Cipher.getInstance(ECB_MODE, "BC");
                cipherInstance.init(type, key);
                return cipherInstance;
            }
        } catch (Exception e) {
            // Any failure here, including a key whose byte length is not 16, 24 or 32, surfaces as
            // this single message.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("初始化AES Cipher出现异常", "SignWithAES_0", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }
    }

    public static String encryptAES256Str(String content) {
        String key = GetStore.getAES();
        // A null key from GetStore.getAES fails here with a NullPointerException before any cipher
        // is built.
        return Base64.encode(encryptAES256(content, key.getBytes()));
    }

    public static String decryptAES256(String content) {
        String key = GetStore.getAES();
        return decryptAES256(content, key.getBytes(), true);
    }

    public static byte[] encryptAES256( String content, byte[] bytePassword) {
        try {
            SecretKeySpec key = new SecretKeySpec(bytePassword, "AES");
            // 1 is Cipher.ENCRYPT_MODE; the 2 used in decryptAES256 is Cipher.DECRYPT_MODE.
            Cipher cipherInstance = getAESCipher("ECB", key, 1);
            byte[] byteContent = content.getBytes("UTF-8");
            byte[] cryptograph = cipherInstance.doFinal(byteContent);
            return cryptograph;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }

    public static String decryptAES256(String content, byte[] bytePassword, boolean logError) {
        // Null or empty responses are rejected up front, so the caller sees this message rather
        // than a Base64 or padding error.
        if (content == null || content.length() == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回数据为空，无法解密", "SignWithAES_1", "ebg-receipt-banks-cmb-opa", new Object[0]));
        }

        byte[] bContent = null;
        try {
            bContent = Base64.decode(content);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }

        try {

            SecretKeySpec key = new SecretKeySpec(bytePassword, "AES");
            Cipher cipherInstance = getAESCipher("ECB", key, 2);
            byte[] crypted = cipherInstance.doFinal(bContent);
            // Plain text is decoded as UTF-8, matching the UTF-8 bytes encrypted in encryptAES256.
            return new String(crypted, "UTF-8");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }
}
