package kd.ebg.receipt.common.security.impl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;

/**
 * DESede with a shared secret key (DESede/ECB/PKCS5Padding, the first 24 key bytes are used); cipher text is Base64.
 */
public class DESedeEBEncrypt implements IEncrypt {

    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    private final Key key;

    public DESedeEBEncrypt(byte[] privateKey, byte[] publicKey) {
        byte[] key = privateKey != null ? privateKey : publicKey;
        try {
            this.key = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }

    @Override
    public String encrypt(byte[] data) {
        return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, data));
    }

    @Override
    public byte[] decrypt(String data) {
        return doFinal(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(data));
    }

    private byte[] doFinal(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }
}
