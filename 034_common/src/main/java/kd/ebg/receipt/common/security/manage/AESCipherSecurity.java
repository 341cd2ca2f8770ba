/*
 * Gives the app's versioned encryption for stored strings. encrypt uses the pass phrase from
 * getAESCipherPD and appends "|1"; decrypt splits the text with getCipherInfo, Base64-decodes it
 * and calls decryptToBytes, which accepts only the current version. toKey derives the key in both
 * directions, so the same pass phrase is needed to read values back. encryptAES and decryptAES are
 * a separate, unversioned path that keys AES directly with the caller's string.
 */
package kd.ebg.receipt.common.security.manage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.model.repository.BankLoginProxyConfigRepository;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;

import org.springframework.stereotype.Component;

/**
 * The app's versioned cipher for values kept at rest (config values, passwords, certificate
 * files), and the AES used with a caller's key (session keys, bank sign keys).
 * <p>
 * A stored value is {@code "<Base64 cipher data>|<version>"}; a value without a version is a
 * legacy one (version 0). Version 1 is AES/CBC/PKCS5Padding keyed by the SHA-256 of the cipher
 * pass phrase (system property {@value #CIPHER_PD_PROPERTY}), the random 16-byte IV put before
 * the cipher text.
 */
@Component
public class AESCipherSecurity {

    public static final String CIPHER_PD_PROPERTY = "ebg.cipher.key";

    private static final int CIPHER_VERSION = 1;

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    /**
     * One SecureRandom draws a fresh IV for every encryption, so equal plain texts give different
     * stored values.
     */
    private final SecureRandom random = new SecureRandom();

    public CipherInfo getCipherInfo(String data) {
        CipherInfo cipherInfo = new CipherInfo();
        int version = BankLoginProxyConfigRepository.getCipherVersion(data);
        cipherInfo.setCipherVersion(version);
        // Version 0 keeps the whole string as cipher data. For any other version, only the text
        // before the first '|' is kept, so "QUJD|1" read as version 1 yields "QUJD".
        cipherInfo.setCipherData(version == 0 ? data : data.split("\\|")[0]);
        return cipherInfo;
    }

    public String encrypt(String data) {
        byte[] cipherBytes = encryptToByte(data.getBytes(StandardCharsets.UTF_8), getAESCipherPD());
        // The appended version lets decrypt choose the scheme later; the result has the form
        // "<Base64>|1".
        return Base64.getEncoder().encodeToString(cipherBytes) + "|" + CIPHER_VERSION;
    }

    public String decrypt(String data) {
        CipherInfo cipherInfo = getCipherInfo(data);
        byte[] cipherBytes = Base64.getDecoder().decode(cipherInfo.getCipherData());
        return new String(decryptToBytes(cipherBytes, cipherInfo.getCipherVersion()), StandardCharsets.UTF_8);
    }

    public byte[] decryptToBytes(byte[] data, int version) {
        // Only version 1 is decrypted here. Version 0 and any other number throw, with the version
        // shown in the message.
        if (version != CIPHER_VERSION) {
            throw new SecurityUnhandleException(String.format(ResManager.loadKDString("不支持的密文版本：%s",
                    "AESCipherSecurity_0", "ebg-receipt-common"), version));
        }
        return decryptToByte(data, getAESCipherPD());
    }

    public byte[] decryptToByte(byte[] data, String pwd) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, toKey(pwd), new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
            // The leading 16 bytes are the IV written by encryptToByte. For a 48-byte input, bytes
            // 0 to 15 are the IV and bytes 16 to 47 are the 32 cipher bytes.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }

    public String getAESCipherPD() {
        String pd = System.getProperty(CIPHER_PD_PROPERTY);
        // A missing or empty property stops both encryption and decryption, with an error naming
        // the property.
        if (pd == null || pd.isEmpty()) {
            throw new SecurityUnhandleException(String.format(ResManager.loadKDString("未配置数据加密口令（%s）",
                    "AESCipherSecurity_1", "ebg-receipt-common"), CIPHER_PD_PROPERTY));
        }
        return pd;
    }

    /**
     * AES/ECB/PKCS5Padding with the UTF-8 bytes of key (16, 24 or 32 bytes); the result is Base64.
     */
    public String encryptAES(String data, String key) {
        byte[] result = aes(Cipher.ENCRYPT_MODE, key, data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(result);
    }

    public String decryptAES(String data, String key) {
        byte[] result = aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(data));
        return new String(result, StandardCharsets.UTF_8);
    }

    private byte[] aes(int mode, String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The key is the raw UTF-8 bytes of the string, so it must encode to 16, 24 or 32
            // bytes; for example, 16 ASCII characters give an AES-128 key.
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }

    private byte[] encryptToByte(byte[] data, String pwd) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, toKey(pwd), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(data);
            // copyOf makes a zero-filled array of the full length with the IV in front, and
            // arraycopy fills the rest from offset 16, giving IV then cipher text.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }

    private SecretKeySpec toKey(String pwd) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so a pass phrase of any length becomes an AES-256 key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
