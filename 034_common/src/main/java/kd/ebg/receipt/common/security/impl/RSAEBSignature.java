/*
 * Signs data and checks signatures with SHA1 and a key algorithm fixed by the constructor: "RSA"
 * here, "DSA" in a subclass. Keys are decoded once, the private key from PKCS#8 bytes and the
 * public key from X.509 bytes. sign uses the private key and returns Base64; verify decodes the
 * Base64 signature and checks it with the public key. Each call builds its own Signature object,
 * so no signing state is carried between calls.
 */
package kd.ebg.receipt.common.security.impl;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import kd.ebg.receipt.common.security.atomic.ISignature;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;

/**
 * SHA1withRSA signature (SHA1withDSA in the DSA subclass): signs with the private key (PKCS#8),
 * verifies with the public key (X.509); the signature is Base64.
 */
public class RSAEBSignature implements ISignature {

    private final String algorithm;

    private final PrivateKey privateKey;

    private final PublicKey publicKey;

    public RSAEBSignature(byte[] privateKey, byte[] publicKey) {
        this("RSA", privateKey, publicKey);
    }

    protected RSAEBSignature(String keyAlgorithm, byte[] privateKey, byte[] publicKey) {
        // "RSA" gives "SHA1withRSA" and "DSA" gives "SHA1withDSA", which match the AlgorithmEnum
        // values.
        this.algorithm = "SHA1with" + keyAlgorithm;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
            // A null array leaves that key null. A malformed key encoding fails at construction as
            // SecurityUnhandleException.
            this.privateKey = privateKey == null ? null : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            this.publicKey = publicKey == null ? null : keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }

    @Override
    public String sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(privateKey);
            signature.update(data);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }

    /**
     * A signature that is not Base64 or not a well-formed signature does not verify.
     */
    @Override
    public boolean verify(String signData, byte[] data) {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(publicKey);
            signature.update(data);
            // The data is fed through update before verify is called.
            return signature.verify(Base64.getDecoder().decode(signData));
        } catch (SignatureException | IllegalArgumentException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new SecurityUnhandleException(e);
        }
    }
}
