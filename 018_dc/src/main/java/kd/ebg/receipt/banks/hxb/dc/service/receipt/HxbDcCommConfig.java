/*
 * Binds the bank-business config for the HXB_DC version to a single required option, isUseNewRule.
 * The option accepts only "true" or "false" and defaults to "false". Its key and values match the
 * isUseNewRule login setting in HxbMetaDataImpl, and the value is held as a String rather than a
 * boolean.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

import kd.ebg.receipt.banks.hxb.dc.constants.HxbDcConstants;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS,bankVersionID = HxbDcConstants.VERSION_ID)
public class HxbDcCommConfig {

    @EBConfigMark(name = "isUseNewRule", configName = "", dataType = ConfigDataType.OPTON,
            optionValues = {"true", "false"}, defaultValue = "false", required = true, desc = "")
    private String isUseNewRule;

    public String getIsUseNewRule() {
        return isUseNewRule;
    }

    public void setIsUseNewRule(String isUseNewRule) {
        this.isUseNewRule = isUseNewRule;
    }
}
