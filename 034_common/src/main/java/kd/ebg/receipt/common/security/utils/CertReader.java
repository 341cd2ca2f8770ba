/*
 * Loads a password-protected key store from a file path or from a supplied stream, then reads the
 * private key, certificate and public key stored under an alias. initKeyStore must run before any
 * key or certificate getter, because they all read the keyStore field it sets, which is null until
 * then. When no alias is given, the first alias listed by the key store is used. The key store
 * type is a static setting shared by every instance: PKCS12 unless setKeyStoreType changes it
 * before initKeyStore runs.
 */
package kd.ebg.receipt.common.security.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Description: 证书读取工具
 */
public class CertReader {

    // 密钥库
    private KeyStore keyStore;

    // 证书路径
    private String certPath;

    // 证书密码
    private String certCipher;


    //证书别名
    private String alias;

    private InputStream stream;

    //证书类型
    public static final String PKCS12 = "PKCS12";
    public static final String JKS = "JKS";

    private static String KEY_STORE_TYPE = PKCS12;

    public CertReader(String certPath, String certCipher, String alias) {
        this.certPath = certPath;
        this.certCipher = certCipher;
        this.alias = alias;
    }

    public CertReader(InputStream stream, String certCipher, String alias) {
        this.stream = stream;
        this.certCipher = certCipher;
        this.alias = alias;
    }

    /**
     * This changes the type for every instance, including ones already built, but it only affects
     * key stores loaded by later initKeyStore calls.
     */
    public static void setKeyStoreType(String type) {
        KEY_STORE_TYPE = type;
    }

    /**
     * 获取私钥
     */
    public PrivateKey getPrivateKey() throws Exception {
        // The same password unlocks both the key store and the private key entry; if the alias has
        // no key entry, getKey returns null and so does this method.
        return (PrivateKey) this.keyStore.getKey(getAlias(), this.certCipher.toCharArray());
    }

    /**
     * 获取公钥
     */
    public PublicKey getPublicKey() throws Exception {
        // This goes through getCertificate, so the public key comes from the same alias resolution
        // as the certificate.
        return this.getCertificate().getPublicKey();
    }

    /**
     * 获取证书别名
     */
    public String getAlias() throws Exception {
        //如果不为空
        if (null != alias && !("".equals(alias))) {
            return alias;
        } else {
            // With a null or empty alias, the first alias in the key store's enumeration is used;
            // an empty key store gives null.
            Enumeration<String> aliases = keyStore.aliases();
            if (aliases.hasMoreElements()) {
                return aliases.nextElement();
            }
        }
        return null;
    }

    /**
     * 初始化密钥库
     */
    public void initKeyStore() throws Exception {
        // The BouncyCastle provider is registered once per JVM; this check skips adding it again
        // on later calls.
        if (null == Security.getProvider("BC")) {
            Security.addProvider(new BouncyCastleProvider());
        }
        this.keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // A stream passed to the constructor takes precedence; the file at certPath is opened only
        // when there is none.
        if (null == this.stream) {
            this.stream = new FileInputStream(FileCommonUtils.getFileByPath(this.certPath));
        }
        this.keyStore.load(this.stream, this.certCipher.toCharArray());
        // The closed stream stays in the field, so a second initKeyStore call on the same instance
        // needs a fresh stream from setStream.
        this.stream.close();
    }

    public Certificate getCertificate() throws Exception {
        return this.keyStore.getCertificate(this.getAlias());
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getCertCipher() {
        return certCipher;
    }

    public void setCertCipher(String certCipher) {
        this.certCipher = certCipher;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public static String getPKCS12() {
        return PKCS12;
    }

    public static String getJKS() {
        return JKS;
    }

    public static String getKeyStoreType() {
        return KEY_STORE_TYPE;
    }
}
