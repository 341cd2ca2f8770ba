/*
 * Declares the bank-business settings registered under bank version BOSH_DC; each field's
 * annotation marks it required with an empty default, and LoginAndOutPacker obtains an instance
 * per bank login through EBConfigBuilder.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "BOSH_DC")
public class BOSHDCCommConfig {

    @EBConfigMark(name = "USER_ID", desc = "", dataType = ConfigDataType.TEXT, configName = "", required = true,
            defaultValue = "")
    public String userId;

    /**
     * The USER_PWD setting lands in userCifer, which getUserCifer hands to the login packer to
     * send as the userPWD element.
     */
    @EBConfigMark(name = "USER_PWD", desc = "", dataType = ConfigDataType.TEXT, configName = "", required = true,
            defaultValue = "")
    public String userCifer;
    /**
     * signPort has no getter or setter here, so it is reachable only as the public field.
     */
    @EBConfigMark(
            name = "signPort",
            desc = "",
            dataType = ConfigDataType.TEXT,
            configName = "",
            required = true,
            defaultValue = ""
    )
    public String signPort;

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserCifer() {
        return this.userCifer;
    }

    public void setUserCifer(String userCifer) {
        this.userCifer = userCifer;
    }
}
