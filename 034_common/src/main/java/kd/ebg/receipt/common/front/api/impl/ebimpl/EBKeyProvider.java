/*
 * Holds this server's RSA key pair, read from an AES-encrypted PKCS#12 certificate. Either getter
 * loads the certificate row from the database while its key is still null. init can also be called
 * directly with the certificate content, password and alias, and it sets both keys from one
 * certificate.
 */
package kd.ebg.receipt.common.front.api.impl.ebimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.security.exception.SecurityUnhandleException;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.security.utils.P12CertReader;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Component;

@Component
public class EBKeyProvider {
    /**
     * Both stay null when the database row or either of its values is missing, so the getters can
     * return null.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;

    /**
     * certContent is Base64 of AES-encrypted PKCS#12 bytes, decrypted with the key
     * AESCipherSecurity supplies; any failure becomes SecurityUnhandleException.
     */
    public void init(String certContent, String certPwd, String alias) {
        try {
            AESCipherSecurity aesCipherSecurity = SpringContextUtil.getBean(AESCipherSecurity.class);
            byte[] encryptBytes = Base64.decodeBase64(certContent);
            byte[] bytes = aesCipherSecurity.decryptToByte(encryptBytes, aesCipherSecurity.getAESCipherPD());
            InputStream inputStream = new ByteArrayInputStream(bytes);
            P12CertReader p12CertReader = new P12CertReader(inputStream, certPwd, alias);
            p12CertReader.initKeyStore();
            privateKey = p12CertReader.getPrivateKey();
            publicKey = p12CertReader.getPublicKey();
        } catch (Exception e) {
            throw new SecurityUnhandleException(e);
        }
    }

    /**
     * Loads the single aqap_bd_cert row for ebg_formal.p12. Its stored password is itself
     * AES-encrypted and is decrypted before init, which always uses the alias "server". Nothing
     * loads when either value is empty.
     */
    private void initFromDB() {
        QFilter filter = QFilter.of("file_name=? and bank_config_id=?", new Object[]{"ebg_formal.p12", "private_key"});
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aqap_bd_cert", "bank_config_value, bank_config_value_tag", filter.toArray());
        if (dynamicObject != null) {
            String certCipher = dynamicObject.getString("bank_config_value");
            String certContent = dynamicObject.getString("bank_config_value_tag");
            AESCipherSecurity aesCipherSecurity = SpringContextUtil.getBean(AESCipherSecurity.class);
            if(StringUtils.isNotEmpty(certCipher)) {
                certCipher = aesCipherSecurity.decrypt(certCipher);
                if(StringUtils.isNotEmpty(certContent)) {
                    this.init(certContent, certCipher, "server");
                }
            }
        }
    }

    /**
     * Repeats the database load on every call for as long as the key remains null.
     */
    public PrivateKey getPrivateKey() {
        if (privateKey == null) {
            this.initFromDB();
        }
        return privateKey;
    }

    public PublicKey getPublicKey() {
        if (publicKey == null) {
            this.initFromDB();
        }
        return publicKey;
    }
}
