package kd.ebg.receipt.common.security.impl;

/**
 * SHA1withDSA signature: signs with the private key (PKCS#8), verifies with the public key (X.509);
 * the signature is Base64.
 */
public class DSAEBSignature extends RSAEBSignature {

    public DSAEBSignature(byte[] privateKey, byte[] publicKey) {
        // The KeyFactory is "DSA", so RSA-encoded keys fail to parse here.
        super("DSA", privateKey, publicKey);
    }
}
