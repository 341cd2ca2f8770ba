/*
 * Declares the bank-business configuration for the GHB_DC version. Its marker annotations tie the
 * class to that version ID and describe its one setting, CUSTNO.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt;

import kd.ebg.receipt.banks.ghb.dc.constants.GhbDcConstants;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = GhbDcConstants.VERSION_ID)
public class GhbDcCommConfig {

    /**
     * This is a required text setting whose default, config name and description are all empty.
     * Its name matches the CUSTNO login field declared in the metadata.
     */
    @EBConfigMark(name = "CUSTNO", configName = "",
            dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String CUSTNO;

    public String getCUSTNO() {
        return CUSTNO;
    }

    public void setCUSTNO(String CUSTNO) {
        this.CUSTNO = CUSTNO;
    }
}
