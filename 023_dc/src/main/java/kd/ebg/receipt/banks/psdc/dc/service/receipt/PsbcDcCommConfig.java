/*
 * Holds the PSBC_DC bank business settings, the group customer number and the external system
 * code, with annotations that bind each field to a config key.
 */
package kd.ebg.receipt.banks.psdc.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 银行管理端配置项
 */

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "PSBC_DC")
public class PsbcDcCommConfig {

    /**
     * Bound by name to the "groupNum" key, the same key the login form uses, and marked required
     * here.
     */
    @EBConfigMark(name = "groupNum", configName = "",
            dataType = ConfigDataType.TEXT,
            desc = "",
            returnTip = "",
            required = true)
    private String groupNo;

    /**
     * The field name matches the "Outsys_Code" login key; the annotation gives no name and no
     * required flag.
     */
    @EBConfigMark(configName = "",
            desc = "")
    private String Outsys_Code;

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public String getOutsys_Code() {
        return Outsys_Code;
    }

    public void setOutsys_Code(String outsys_Code) {
        Outsys_Code = outsys_Code;
    }
}
