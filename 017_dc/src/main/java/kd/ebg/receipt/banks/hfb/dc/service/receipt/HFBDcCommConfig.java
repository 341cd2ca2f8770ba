/*
 * Holds the bank business configuration for version HFB_DC, filled by the framework from its
 * configuration marks for one bank login. ReceiptImpl reads the address, port and URI to set up
 * the connection, and reads the signing key to sign each query. The address, port, URI and key are
 * required; the two proxy entries are optional.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 恒丰银行回单接口的银行登录配置，键与 HfbDcMateDataImpl.getBankLoginReceiptBaseConfig 声明的一致。
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "HFB_DC")
public class HFBDcCommConfig {

    @EBConfigMark(name = "RECEIPT_IP", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    private String RECEIPT_IP;

    @EBConfigMark(name = "RECEIPT_PORT", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    private int RECEIPT_PORT;

    /**
     * 专线模式的下载代理，为空时不走专线。
     */
    @EBConfigMark(name = "RECEIPT_PROXY_IP", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = false)
    private String RECEIPT_PROXY_IP;

    @EBConfigMark(name = "RECEIPT_PROXY_PORT", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = false)
    private int RECEIPT_PROXY_PORT;

    /**
     * Defaults to the electronic receipt search path, so a login only has to set it when the bank
     * uses another path.
     */
    @EBConfigMark(name = "RECEIPT_URI", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "/api/electronReceipt/search", desc = "", required = true)
    private String RECEIPT_URI;

    /**
     * 回单接口签名密钥（AES），按密码保存。
     */
    @EBConfigMark(name = "SIGN_CIPHER", configName = "", dataType = ConfigDataType.PASSWORD, defaultValue = "", desc = "", required = true)
    private String SIGN_CIPHER;

    public String getRECEIPT_IP() {
        return RECEIPT_IP;
    }

    public int getRECEIPT_PORT() {
        return RECEIPT_PORT;
    }

    public String getRECEIPT_PROXY_IP() {
        return RECEIPT_PROXY_IP;
    }

    public int getRECEIPT_PROXY_PORT() {
        return RECEIPT_PROXY_PORT;
    }

    public String getRECEIPT_URI() {
        return RECEIPT_URI;
    }

    public String getSIGN_CIPHER() {
        return SIGN_CIPHER;
    }
}
