/*
 * Encrypts and decrypts with AES under a single secret key: encrypt turns plain bytes into Base64
 * text and decrypt turns that text back into bytes. Both directions go through doFinal, which
 * builds a fresh Cipher on each call, so the object holds nothing but the immutable key.
 */
package kd.ebg.receipt.common.security.impl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;

/**
 * AES with a shared secret key (AES/ECB/PKCS5Padding, the key must be 16, 24 or 32 bytes); cipher text is Base64.
 */
public class AESEBEncrypt implements IEncrypt {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final Key key;

    public AESEBEncrypt(byte[] privateKey, byte[] publicKey) {
        // The private key is used when both are given; the public key is used only when the
        // private one is null. A wrong key length is not checked here but surfaces in doFinal as a
        // SecurityUnhandleException.
        this.key = new SecretKeySpec(privateKey != null ? privateKey : publicKey, "AES");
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
            // Cipher objects carry state, so creating one per call lets one instance serve
            // concurrent callers.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }
}
