/*
 * Loads a PKCS12 key store from a file path or a supplied stream and reads the private key,
 * certificate and public key under an alias. The type is fixed, unlike a reader with a
 * configurable type. initKeyStore must be called first, since every getter reads the keyStore
 * field it sets. A null or empty alias falls back to the first alias in the store.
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
 * Description: P12证书读取工具
 */
public class P12CertReader {

    // 密钥库
    private KeyStore keyStore;

    // P12证书路径
    private String certPath;

    // P12证书密码
    private String certPwd;

    //证书别名
    private String alias;

    private InputStream stream;

    private static final String KEY_STORE_TYPE = "PKCS12";

    public P12CertReader(String certPath, String certPwd, String alias) {
        this.certPath = certPath;
        this.certPwd = certPwd;
        this.alias = alias;
    }

    public P12CertReader(InputStream stream, String certPwd, String alias) {
        this.stream = stream;
        this.certPwd = certPwd;
        this.alias = alias;
    }

    /**
     * 读取私钥
     */
    public PrivateKey getPrivateKey() throws Exception {
        // The store password also unlocks the key entry; a missing key under the alias yields
        // null.
        return (PrivateKey) this.keyStore.getKey(getAlias(), this.certPwd.toCharArray());
    }

    /**
     * 读取公钥
     */
    public PublicKey getPublicKey() throws Exception {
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
            // This fallback takes the first enumerated alias, so it gives null when the store has
            // no entries.
            Enumeration<String> aliases = keyStore.aliases();
            if (aliases.hasMoreElements()) {
                return aliases.nextElement();
            }
        }
        return null;
    }

    /**
     * 装载证书文件，初始化密钥库
     */
    public void initKeyStore() throws Exception {
        if (null == Security.getProvider("BC")) {
            Security.addProvider(new BouncyCastleProvider());
        }
        this.keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // The file at certPath is opened only when no stream was supplied to the constructor.
        if (null == this.stream) {
            this.stream = new FileInputStream(FileCommonUtils.getFileByPath(this.certPath));
        }
        this.keyStore.load(this.stream, this.certPwd.toCharArray());
        // The field keeps the closed stream, so calling initKeyStore again on this instance needs
        // a new stream.
        this.stream.close();
    }

    /**
     * 根据证书别名从证书库中读取证书
     */
    public Certificate getCertificate() throws Exception {
        return this.keyStore.getCertificate(this.getAlias());
    }
}
