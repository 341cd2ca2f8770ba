/*
 * Binds the CCB_CCIP bank-login settings to typed fields. Each @EBConfigMark name equals a login
 * key registered by CcbCcipMetaDataImpl.getBankLoginExtraConfig, and both are marked required.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 建设银行现金管理直连版的银行登录配置：回单推送模式与前置代理（EBG proxy）的文件端口。
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CCB_CCIP")
public class CCBCCIPCommConfig {

    /**
     * "true" 为推送模式（回单由银行推送，下载步骤不再向前置代理取文件），其他值为代理模式。
     */
    @EBConfigMark(name = "ccipPushMode", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "false", desc = "", required = true)
    private String ccipPushMode;

    /**
     * 前置代理的回单文件服务端口，回单文件请求发往 ip:ebgProxyFilePort。
     */
    @EBConfigMark(name = "ebgProxyFilePort", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    private int ebgProxyFilePort;

    public String getCcipPushMode() {
        return ccipPushMode;
    }

    /**
     * Reads as zero while the field is unset, because it is a primitive int.
     */
    public int getEbgProxyFilePort() {
        return ebgProxyFilePort;
    }
}
