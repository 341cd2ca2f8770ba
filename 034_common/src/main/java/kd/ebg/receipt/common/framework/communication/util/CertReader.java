/*
 * Loads a key store from a file path or a supplied stream and hands out its private key,
 * certificates and public keys by alias. initKeyStore must run first, since every other lookup
 * reads the loaded keyStore. Aliases are resolved by getAlias: when the business configuration
 * enables certificate chains, certChain links the store's aliases into the static CertChain list
 * shared by all readers; otherwise the configured alias or the first alias in the store is used.
 * The store type is a static setting, so changing it affects every reader loaded afterwards.
 */
package kd.ebg.receipt.common.framework.communication.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : 证书读取服务
 */
public class CertReader {

    private static final Logger logger = LoggerFactory.getLogger(CertReader.class);

    private KeyStore keyStore;
    private String certPath;
    private String certPwd;
    private String alias;
    private InputStream stream;

    public final static String PKCS12 = "PKCS12";
    public final static String JKS = "JKS";
    /**
     * Shared by all instances; defaults to PKCS12 and is changed by either static setter.
     */
    private static String KEY_STORE_TYPE = PKCS12;

    public final static String PUBLICKEY = "PUBLICKEY";
    public final static String PRIVATEKEY = "PRIVATEKEY";
    /**
     * Role of this reader, compared with PUBLICKEY or PRIVATEKEY in certChain; any other value, or
     * null, leaves the chain untouched.
     */
    private String name;

    /**
     * 构造函数
     *
     * @param certPath 证书路径
     * @param certPwd  证书密码
     */
    public CertReader(String certPath, String certPwd, String alias) {
        this.certPath = certPath;
        this.certPwd = certPwd;
        this.alias = alias;
    }

    public CertReader(InputStream stream, String certPwd, String alias) {
        this.stream = stream;
        this.certPwd = certPwd;
        this.alias = alias;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置证书类型
     *
     * @param type 证书类型
     */
    public static void setKeyStoreTypr(String type) {
        KEY_STORE_TYPE = type;
    }

    /**
     * 获取证书私钥
     *
     * @return 返回私钥
     * @throws Exception 抛出异常
     */
    public PrivateKey getPrivateKey() throws Exception {
        // Looks up the key under the alias from getAlias, using the store password as the key
        // password too.
        return (PrivateKey) keyStore.getKey(getAlias(), certPwd.toCharArray());
    }

    /**
     * 获取证书公钥
     *
     * @return 返回公钥
     * @throws Exception 抛出异常
     */
    public PublicKey getPublicKey() throws Exception {
        Certificate certificate = getCertificate();
        return certificate.getPublicKey();
    }

    /**
     * 获取证书公钥，重载获取公钥的方法
     *
     * @return 返回公钥
     * @throws Exception 抛出异常
     */
    public PublicKey getPublicKey(String alias) throws Exception {
        // An empty alias falls back to getAlias; otherwise the given alias is used directly,
        // bypassing both the configured alias and the chain.
        if (StringUtils.isEmpty(alias)) {
            Certificate certificate = getCertificate();
            return certificate.getPublicKey();
        } else {
            Certificate certificate = getCertificate(alias);
            return certificate.getPublicKey();
        }
    }

    /**
     * 获取证书别名
     *
     * @return 返回证书别名
     * @throws Exception 抛出异常
     */
    public String getAlias() throws Exception {
        // Resolution order: a non-empty chain result first, then the configured alias, then the
        // first non-empty alias in the store, else null.
        String tempAlias = "";

        if (BusinessPropertyConfig.isCertChain()) {
            tempAlias = certChain();
            if (!StringUtils.isEmpty(tempAlias)) {
                logger.debug("公钥证书（验签）：" + tempAlias);
                return tempAlias;
            }
        }

        // The loop walks all aliases only to log them; temp keeps just the first non-empty one.
        Enumeration<String> aliases = keyStore.aliases();
        String temp = ""; // 避免 无论keyStore 中是否有数据，alias 都为null 的情况
        logger.debug("----------------- 证书链 ----------------------");
        while (aliases.hasMoreElements()) {
            if (StringUtils.isEmpty(temp)) {
                temp = aliases.nextElement();
                logger.debug(temp);
            } else {
                logger.debug(aliases.nextElement());
            }
        }
        logger.debug("-----------------------------------------------");

        // The configured alias takes precedence over the store's first alias.
        if (null != alias && !"".equals(alias)) {
            return alias;
        } else if (!StringUtils.isEmpty(temp)) {
            return temp;
        } else {
            return null;
        }
    }

    /**
     * 为证书链命名，证书名"证书名(上一级证书名)"
     *
     * @throws Exception
     */
    private String certChain() throws Exception {
        // Without a role there is no chain to build; getAlias then falls back to ordinary
        // resolution.
        if (name == null) {
            return null;
        }
        logger.debug("----------------- 证书链 ----------------------");
        Enumeration<String> aliases = keyStore.aliases();
        List<String> chain = new ArrayList<String>(16);
        while (aliases.hasMoreElements()) {
            String temp = aliases.nextElement();
            logger.debug(temp);
            chain.add(temp);
        }
        logger.debug("-----------------------------------------------");

        // 客户端加签证书，非客户证书。根节点命名
        if (name.equals(PRIVATEKEY) && CertChain.root.getName().equals("")) {
            for (String certName : chain) { // 遍历所有证书链中的证书，找到根证书名称(无"("、")"标识)
                int start = certName.indexOf("(");
                // A null alias matches no certificate name.
                if (start == -1 && !certName.equals(alias)) { // 根证书元素形式： rootCert
                    CertChain.setRoot(certName);
                    return "";
                }
            }
        } else if (name.equals(PUBLICKEY)) {
            // Starting from the shared root, each pass appends every alias "x(y)" whose y equals
            // the part before "(" of the current last node. Example with root "A" and aliases "A",
            // "B(A)", "C(B)": the first pass appends B(A), then C(B) within the same pass; the
            // second pass finds nothing for prefix "C", and "C(B)" is returned. Because the list
            // is static, nodes appended by earlier calls remain and later calls continue from its
            // end.
            CertChain instance = null;
            boolean flag = true;
            /*
             * 对每个证书元素命名，方式："contentName(parentName)"
             * 例如："1(root)"表示节点内容是"1"，对应的根证书名称为"root" 这是要找到根证书对应的证书(名称不同，元素内容相同)，并要保证证书存在相互依赖
             */

            while (flag) { // 一轮for循环只找一层证书，所以要循环才能找完所有的证书
                flag = false;

                for (String certName : chain) {
                    // 对于证书 name = （特征代码(上级证书代码)） int : "(" 的index a，“)" 的index b
                    int start = certName.indexOf("(");
                    // start > 0 skips plain names and names that begin with "(".
                    if (start > 0) {
                        int end = certName.indexOf(")");
                        String depAlias = certName.substring(start + 1, end); // 依赖证书的特征代码
                        // 找到最后一级证书用于命名下级证书
                        CertChain last = CertChain.root.getLast();
                        int index;
                        String prefix;
                        index = last.getName().indexOf("(");
                        prefix = last.getName();
                        // The last node may be the root, whose name has no "(", so its whole name
                        // serves as the prefix.
                        if (index > 0) {
                            prefix = last.getName().substring(0, index);
                        }
                        // 找下级证书
                        if (prefix.trim().equals(depAlias.trim())) {
                            instance = new CertChain(certName);
                            last.setNext(instance);
                            flag = true;
                        }
                    }
                }
            }
            // 找到最后一级证书（根证书），返回该证书名称
            return CertChain.root.getLast().getName();
        }
        // Reached for PRIVATEKEY once the root is already named or when no root candidate exists,
        // and for any other role.
        return "";
    }

    /**
     * 初始化证书库
     *
     * @throws Exception 抛出异常
     */
    public void initKeyStore() throws Exception {
        // Registers Bouncy Castle once per JVM, checked by its provider name "BC", so store types
        // it supplies can be loaded.
        if (null == Security.getProvider("BC")) {
            // Add the Bouncy Castle Provider
            Security.addProvider(new BouncyCastleProvider());
        }
        keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // A stream given to the constructor takes precedence over certPath.
        if (null == stream) {
            stream = new FileInputStream(FileCommonUtils.getFileByPath(certPath));
        }
        keyStore.load(stream, certPwd.toCharArray());
        // Loading closes the stream, which stays in the field, so a second call on the same
        // instance reuses it rather than reopening certPath.
        stream.close();
    }

    /**
     * 获取证书对象
     *
     * @return Certificate
     * @throws Exception exception
     */
    public Certificate getCertificate() throws Exception {
        // Goes through getAlias, so the chain logic and its shared state apply here too.
        return keyStore.getCertificate(getAlias());
    }

    /**
     * 获取证书对象
     *
     * @return Certificate
     * @throws Exception exception
     */
    public Certificate getCertificate(String alias) throws Exception {
        return keyStore.getCertificate(alias);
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

    public String getCertPwd() {
        return certPwd;
    }

    public void setCertPwd(String certPwd) {
        this.certPwd = certPwd;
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

    public static void setKeyStoreType(String keyStoreType) {
        KEY_STORE_TYPE = keyStoreType;
    }

    public static String getPUBLICKEY() {
        return PUBLICKEY;
    }

    public static String getPRIVATEKEY() {
        return PRIVATEKEY;
    }

    public String getName() {
        return name;
    }
}
