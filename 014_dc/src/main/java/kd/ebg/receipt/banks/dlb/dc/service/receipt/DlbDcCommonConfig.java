/*
 * Declares the bank-business configuration items for the DLB_DC version through EBConfigMark
 * annotations on its fields.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "DLB_DC")
public class DlbDcCommonConfig {
    /**
     * Required text item registered under the name cmsCorpNo, while the field and its accessors
     * use cms_corp_no.
     */
    @EBConfigMark(name = "cmsCorpNo", configName = "" , desc = "", dataType = ConfigDataType.TEXT,
            defaultValue = "", required = true)
    private String cms_corp_no;


    /**
     * Read-only text item with an empty default, registered without an explicit name.
     */
    @EBConfigMark(configName = "", desc = "", dataType = ConfigDataType.TEXT, readonly = "true", defaultValue = "")
    private String matchCode;


    public String getCms_corp_no() {
        return cms_corp_no;
    }

    public void setCms_corp_no(String cms_corp_no) {
        this.cms_corp_no = cms_corp_no;
    }
}
