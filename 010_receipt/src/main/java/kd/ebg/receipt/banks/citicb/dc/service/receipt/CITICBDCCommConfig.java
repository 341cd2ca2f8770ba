/*
 * Holds the bank-business settings for bank version CITIC_DC, which EBConfigBuilder builds per
 * bank login. The receipt list request reads the username value into its userName element, and
 * that value is marked required. clientId is an optional text setting with an empty default.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 中信银行银行直连通用版本配置
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CITIC_DC")
public class CITICBDCCommConfig {
    /* 获取回单任务列表 */
    @EBConfigMark(name = "clientId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "")
    public String receipFitchList_clientId;
    /**
     * Bound to the config entry named username; getReceipFitchList_userId hands it to
     * getRequestXml.
     */
    @EBConfigMark(name = "username", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String receipFitchList_userId;

    public String getReceipFitchList_clientId() {
        return receipFitchList_clientId;
    }

    public void setReceipFitchList_clientId(String receipFitchList_clientId) {
        this.receipFitchList_clientId = receipFitchList_clientId;
    }

    public String getReceipFitchList_userId() {
        return receipFitchList_userId;
    }

    public void setReceipFitchList_userId(String receipFitchList_userId) {
        this.receipFitchList_userId = receipFitchList_userId;
    }
}
