/*
 * Wraps JCA Signature objects for signing and verifying with Base64-encoded signatures. A key pair
 * or a public certificate path is supplied first; init then builds a verifier when a public key is
 * available and a signer when a private key is, and verify or sign use those objects afterwards.
 */
package kd.ebg.receipt.common.framework.communication.util;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.bouncycastle.util.encoders.Base64;

public class ProxySignature {

    private String publicCertPath;
    /**
     * Created by init only when a public key is known; verify reads it.
     */
    private Signature signatureVerify;

    private PublicKey publicKey;
    private Signature signature;
    private PrivateKey privateKey;

    public ProxySignature(String publicCertPath) {
        this.publicCertPath = publicCertPath;
    }

    public ProxySignature(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public ProxySignature(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * 初始化验签与加签对象
     *
     * @param keyStoreType 签名算法
     */
    public void init(String keyStoreType) {
        try {
            // With no key given, the public key is read from an X.509 certificate at
            // publicCertPath; a read or parse failure is caught here, leaving publicKey null so no
            // verifier is built.
            if (Objects.isNull(publicKey)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                try (FileInputStream fileInputStream = new FileInputStream(publicCertPath)) {

                    X509Certificate cert = (X509Certificate) cf.generateCertificate(fileInputStream);

                    publicKey = cert.getPublicKey();
                } catch (Exception e) {
                }
            }
            if (Objects.nonNull(publicKey)) {
                // Despite the parameter name, the value is a signature algorithm such as
                // "SHA256withRSA", used for both objects.
                signatureVerify = Signature.getInstance(keyStoreType);
                signatureVerify.initVerify(publicKey);
            }

            if (Objects.nonNull(privateKey)) {
                signature = Signature.getInstance(keyStoreType);
                signature.initSign(privateKey);
            }

        } catch (Exception e) {
            throw new ProxyException(e);
        }
    }

    /**
     * 验签
     *
     * @param sign    Base64 编码的签名
     * @param content 原文
     * @return boolean
     */
    public synchronized boolean verify(String sign, byte[] content) {
        // Synchronized because a Signature instance accumulates update data until verify, so
        // concurrent calls on one instance would mix their input; verify resets it, so each call
        // checks only its own content.
        boolean flag = false;
        byte[] signedByte = Base64.decode(sign);
        try {
            signatureVerify.update(content);
            flag = signatureVerify.verify(signedByte);
        } catch (Exception e) {
            // Exceptions, such as an uninitialized verifier, become ProxyException; a false result
            // only means the signature does not match.
            throw new ProxyException(e);
        }
        return flag;
    }

    /**
     * 加签
     *
     * @param source 待加签内容
     * @return Base64 编码的签名
     */
    public synchronized String sign(byte[] source) {
        // Locked like verify; sign resets the signer, so each call signs only its own source.
        String signedStr = null;
        byte[] result = null;
        try {
            signature.update(source);
            result = signature.sign();
        } catch (Exception e) {
            throw new ProxyException(e);
        }
        signedStr = Base64.toBase64String(result);
        return signedStr;
    }

}
