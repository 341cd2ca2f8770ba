/*
 * Builds the bank SDK configuration from the current request context's bank parameters and passes
 * it to ServiceBean.getService. init reads the account and server settings, then fetches two
 * stored certificates through getCfcaKey and getCerKey. Each of those looks up the certificate for
 * the current bank login and customer, then decrypts it via getCipherInfo and DesUtil. All setters
 * run before getService, so the SDK receives a filled configuration. Any failure inside the try
 * block is logged and rethrown as a single service exception.
 */
package kd.ebg.receipt.banks.zsb.opa.utils;

import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.config.EntAppConfig;

import java.util.Base64;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.opa.ZsbOpaMetaDataImpl;
import kd.ebg.receipt.common.core.utils.DesUtil;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.CertInfo;
import kd.ebg.receipt.common.model.repository.UserCertRepository;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.security.manage.CipherInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class SdkInit {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SdkInit.class);

    //初始化sdk
    public static void init() {
        EntAppConfig config = new EntAppConfig();
        //商户号ID
        String openid = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.openid);
        config.setOpenid(openid);
        //商户appid(应用id)
        String appid = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appid);
        config.setAppid(appid);
        //商户appkey(应用密钥)
        String appkey = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appkey);
        config.setAppkey(appkey);

        //SDK对接的服务器地址
        String baseurl = RequestContextUtils.getBankParameterValue("ip");
        config.setBaseurl(baseurl);
        String fileurl = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.fileurl);
        config.setFileurl(fileurl);

        //CFCA证书
        try {
            // Certificate loading sits inside the try, so a missing certificate's service
            // exception is caught below and rewrapped with its message embedded.
            config.setCfcafile(getCfcaKey());
            String pwd = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.cfcaAcnum);
            config.setCfcapwd(pwd);
            //浙商的签名证书
            config.setCerfile(getCerKey());
            //初始化Service对象
            ServiceBean.getService(config);
            logger.info("浙商sdk初始化完成");
        } catch (Throwable e) {
           logger.error("参数初始化异常", e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("浙商sdk参数初始化异常：%s", "SdkInit_3", "ebg-receipt-banks-zsb-opa", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Returns the decrypted CFCA certificate bytes, whose password init sets next. Throws a
     * service exception when no certificate is stored.
     */
    public static byte[] getCfcaKey() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        // The lookup uses the cfcafile constant plus the bank login ID and customer ID of the
        // current request context.
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(ZsbOpaMetaDataImpl.cfcafile, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getRequestContext().getCustomID());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取客户私钥证书失败，请先到前置机配置页面配置私钥证书", "SdkInit_1", "ebg-receipt-banks-zsb-opa", new Object[0]));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        // Decryption combines the record's customer ID and certificate ID with the cipher version
        // parsed from its content.
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        return fileContent;
    }

    /**
     * Same lookup and decryption as getCfcaKey but keyed by the cerfile constant, with its own
     * error message.
     */
    public static byte[] getCerKey() {
        //浙商的签名证书
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(ZsbOpaMetaDataImpl.cerfile, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getRequestContext().getCustomID());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取客户公钥证书失败，请先到前置机配置页面配置公钥证书", "SdkInit_2", "ebg-receipt-banks-zsb-opa", new Object[0]));
        }        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        return fileContent;
    }

    /**
     * Parses the stored string into a CipherInfo and fills its file bytes by Base64-decoding the
     * cipher data.
     */
    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 uses the JDK basic decoder, which throws IllegalArgumentException on
        // characters outside the Base64 alphabet, such as line breaks.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            // Commons Codec decoding skips non-alphabet characters instead of throwing.
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

}
