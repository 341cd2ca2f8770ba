/*
 * Assembles the proxy settings of one customer from two entities: host, port, signing algorithm
 * and key alias and secret come from aqap_proxy_config, while the key material comes from proxy
 * certificate rows in aqap_bd_cert. Certificate values may carry a version after a '|' separator;
 * getCipherVersion reads that version and decode strips it before Base64 decoding. encode produces
 * a plain Base64 string with no version, which decode reads back as version 0.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.model.BankLoginProxyConfig;
import kd.ebg.receipt.common.model.constant.CertType;

import org.springframework.stereotype.Component;

@Component
public class BankLoginProxyConfigRepository {

    private String entity = "aqap_proxy_config";
    /**
     * Columns loaded from the proxy entity; the key material itself is not among them and is read
     * from the certificate entity instead.
     */
    private String properties="proxy_host,proxy_port,proxy_type,custom_id,"
            + "rsa_sign_algo,public_key_tag,public_key_alias,public_key_secret,"
            + "private_key_tag,private_key_alias,private_key_secret";

    public BankLoginProxyConfig findById(String customID) {
        BankLoginProxyConfig bankLoginProxyConfig=null;
        QFilter filter = QFilter.of("custom_id=?",new Object[]{customID});
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity,properties,filter.toArray());
        // Returns null when the customer has no proxy row; the certificate lookup runs only when
        // one exists.
        if(dynamicObject!=null){
            bankLoginProxyConfig =new BankLoginProxyConfig();
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("aqap_bd_cert", "id, bank_config_id, bank_config_value_tag", new QFilter[]{QFilter.of("custom_id=? and type=?",new Object[]{customID, CertType.PROXY_CER.getType()})});
            // Both start empty, so a missing certificate decodes to an empty byte array: "" has
            // version 0 and the standard decoder turns it into zero bytes.
            String privateValue="";
            String publicValue="";
            if (dynamicObjects != null) {
                for(DynamicObject certObject:dynamicObjects){
                    int version =   getCipherVersion(certObject.getString("bank_config_value_tag"));
                    // Rows are told apart by config id in any letter case; rows with other ids are
                    // skipped, and if several rows share an id the last one read wins.
                    if("private_key".equalsIgnoreCase(certObject.getString("bank_config_id"))){
                        privateValue = certObject.getString("bank_config_value_tag");
                        bankLoginProxyConfig.setPrivateCertID(certObject.getString("id"));
                        bankLoginProxyConfig.setPrivateCertCipherVer(version);
                    }else if("public_key".equalsIgnoreCase(certObject.getString("bank_config_id"))){
                        publicValue = certObject.getString("bank_config_value_tag");
                        bankLoginProxyConfig.setPublicCertID(certObject.getString("id"));
                        bankLoginProxyConfig.setPublicCertCipherVer(version);
                    }
                }
            }
            bankLoginProxyConfig.setCustomerNo(customID);
            bankLoginProxyConfig.setPrivateKey(decode(privateValue));
            bankLoginProxyConfig.setPrivateKeyAlias(dynamicObject.getString("private_key_alias"));
            bankLoginProxyConfig.setPrivateKeySecret(dynamicObject.getString("private_key_secret"));
            bankLoginProxyConfig.setPublicKey(decode(publicValue));
            bankLoginProxyConfig.setPublicKeyAlias(dynamicObject.getString("public_key_alias"));
            bankLoginProxyConfig.setPublicKeySecret(dynamicObject.getString("public_key_secret"));
            bankLoginProxyConfig.setProxyHost(dynamicObject.getString("proxy_host"));
            bankLoginProxyConfig.setProxyPort(dynamicObject.getString("proxy_port"));
            bankLoginProxyConfig.setProxyType(String.valueOf(2));
            bankLoginProxyConfig.setRsaSignAlgo(dynamicObject.getString("rsa_sign_algo"));
        }
        return bankLoginProxyConfig;
    }

    public String encode(byte[] key)  {
        String base64String = Base64.getEncoder().encodeToString(key);
        return base64String;
    }

    public byte[] decode(String Base64String){
        byte[] key;
        // Version 0 decodes the whole string with the standard decoder; for any other version only
        // the text before the first '|' is decoded, e.g. for "abc|2" only "abc" goes to the
        // commons-codec decoder.
        if(getCipherVersion(Base64String)==0){
            key =  Base64.getDecoder().decode(Base64String);
        }else{
            String cipherData = Base64String.split("\\|")[0];
            key = org.apache.commons.codec.binary.Base64.decodeBase64(cipherData);
        }
        return key;
    }


    public static int getCipherVersion(String certStr) {
        int version = 0;//兼容之前无版本号的证书
        try {
            // Exactly two parts are required: "abc|2" gives 2, while "abc", "a|b|c" and "abc|x"
            // give 0; a null input throws inside the try and also gives 0.
            String[] parts = certStr.split("\\|");
            if (parts.length == 2) {
                version = Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            //无法解析版本号时按0处理
        }
        return version;
    }
}
