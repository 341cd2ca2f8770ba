/*
 * Holds the XIB_DC per-login settings that EBConfigBuilder binds from the key in each
 * EBConfigMark. Both fields are marked required.
 */
package kd.ebg.receipt.banks.xib.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 厦门银行银行登录配置：报文头的客户号与签名/验签报文的字符集。
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "XIB_DC")
public class XibDcCommConfig {

    /**
     * Goes into the customer-number field of the message head.
     */
    @EBConfigMark(name = "custId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    private String custId;

    /**
     * Defaults to GBK when not set. It names the encoding used for the signing and verification
     * messages.
     */
    @EBConfigMark(name = "charset", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "GBK", desc = "", required = true)
    private String charset;

    public String getCustId() {
        return custId;
    }

    public String getCharset() {
        return charset;
    }
}
