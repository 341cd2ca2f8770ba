/*
 * Per-login business settings for the BOCOM_DC bank version, built by EBConfigBuilder from a bank
 * login id.
 */
package kd.ebg.receipt.banks.bocom.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "BOCOM_DC")
public class BocomDcCommonConfig {

    /**
     * The required customer number forms the total package name customNo_yyyyMMdd.zip.
     */
    @EBConfigMark(name = "customNo", configName = "", required = true, desc = "")
    private String customNo;

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }
}
