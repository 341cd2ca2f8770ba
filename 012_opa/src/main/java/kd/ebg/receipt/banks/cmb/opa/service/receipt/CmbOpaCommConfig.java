/*
 * Declares the bank-business settings for the CMB_OPA version, which are exposed through its
 * annotations: a required login name and a required charset that defaults to UTF-8, each with a
 * getter and setter.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt;

import kd.ebg.receipt.banks.cmb.opa.constants.CmbCmpConstants;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(
        configType = ConfigType.BANKBUSINESS,
        bankVersionID = CmbCmpConstants.VERSION_ID
)
public class CmbOpaCommConfig {
    /**
     * Stored under the key "lgnnam" with an empty default, so it has to be filled in, since it is
     * marked required.
     */
    @EBConfigMark(
            name = "lgnnam",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true
    )
    public String LGNNAM;

    /**
     * Falls back to UTF-8 when no value is configured.
     */
    @EBConfigMark(
            name = "charset",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "UTF-8",
            desc = "",
            required = true
    )
    public String charset;


    public String getLGNNAM() {
        return LGNNAM;
    }

    public void setLGNNAM(String LGNNAM) {
        this.LGNNAM = LGNNAM;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
