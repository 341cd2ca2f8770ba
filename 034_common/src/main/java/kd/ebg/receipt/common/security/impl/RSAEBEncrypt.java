/*
 * Encrypts and decrypts with RSA keys parsed once in the constructor from their encoded bytes.
 * encrypt prefers the public key and Base64-encodes the result; decrypt prefers the private key
 * and Base64-decodes its input first. Both go through the protected doFinal, which a subclass
 * reuses with another transformation string.
 */
package kd.ebg.receipt.common.security.impl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;

/**
 * RSA key wrapping (RSA/ECB/PKCS1Padding). The private key is PKCS#8, the public key X.509
 * (SubjectPublicKeyInfo), as {@code Key.getEncoded()} gives them. Encryption uses the public key
 * and decryption the private key; when only one key is given it is used for both directions.
 */
public class RSAEBEncrypt implements IEncrypt {

    private final String transformation;

    private final PrivateKey privateKey;

    private final PublicKey publicKey;

    public RSAEBEncrypt(byte[] privateKey, byte[] publicKey) {
        this(privateKey, publicKey, "RSA/ECB/PKCS1Padding");
    }

    protected RSAEBEncrypt(byte[] privateKey, byte[] publicKey, String transformation) {
        this.transformation = transformation;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // A null array leaves that key null. A malformed encoding of either key fails here, at
            // construction, as SecurityUnhandleException, rather than on first use.
            this.privateKey = privateKey == null ? null : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            this.publicKey = publicKey == null ? null : keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }

    @Override
    public String encrypt(byte[] data) {
        // When no public key was given this falls back to the private key, so a holder of only the
        // private key can still encrypt.
        Key key = publicKey != null ? publicKey : privateKey;
        return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, key, data));
    }

    @Override
    public byte[] decrypt(String data) {
        // This mirrors encrypt: the private key is preferred, and the public key is used when only
        // that one was supplied.
        Key key = privateKey != null ? privateKey : publicKey;
        return doFinal(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(data));
    }

    /**
     * A new Cipher is built on each call from the stored transformation, so no cipher state is
     * kept between calls.
     */
    protected byte[] doFinal(int mode, Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }
}
