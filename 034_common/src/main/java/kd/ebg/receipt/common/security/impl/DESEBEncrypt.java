/*
 * Encrypts and decrypts with DES, or with DESede when a subclass passes that name, under one
 * secret key built once in the constructor. encrypt Base64-encodes the output of doFinal, and
 * decrypt Base64-decodes its input before calling doFinal. Every JCA failure, whether at key setup
 * or in the cipher, is rethrown as SecurityUnhandleException.
 */
package kd.ebg.receipt.common.security.impl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;

/**
 * DES with a shared secret key (DES/ECB/PKCS5Padding, the first 8 key bytes are used); cipher text is Base64.
 * The DESede subclass uses DESede/ECB/PKCS5Padding and the first 24 key bytes.
 */
public class DESEBEncrypt implements IEncrypt {

    private final String transformation;

    private final Key key;

    public DESEBEncrypt(byte[] privateKey, byte[] publicKey) {
        this("DES", privateKey, publicKey);
    }

    protected DESEBEncrypt(String algorithm, byte[] privateKey, byte[] publicKey) {
        // For example, "DESede" gives "DESede/ECB/PKCS5Padding".
        this.transformation = algorithm + "/ECB/PKCS5Padding";
        byte[] key = privateKey != null ? privateKey : publicKey;
        try {
            // Any name other than "DES" gets a DESedeKeySpec. A key shorter than 8 bytes (DES) or
            // 24 bytes (DESede) throws InvalidKeyException, which is a GeneralSecurityException
            // and so is wrapped below.
            this.key = SecretKeyFactory.getInstance(algorithm)
                    .generateSecret("DES".equals(algorithm) ? new DESKeySpec(key) : new DESedeKeySpec(key));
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
            // A new Cipher per call means no cipher state is shared between calls on the same
            // instance.
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }
}
