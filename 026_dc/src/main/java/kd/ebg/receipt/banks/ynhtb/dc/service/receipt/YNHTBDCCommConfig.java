package kd.ebg.receipt.banks.ynhtb.dc.service.receipt;

import kd.ebg.receipt.banks.ynhtb.dc.constants.YnhtbDcConstants;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Bank-business config bound to YNHTB_DC: the corporate id the bank gives the customer, sent as
 * CorpId in every request head.
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = YnhtbDcConstants.VERSION_ID)
public class YNHTBDCCommConfig {

    /**
     * Required with an empty default, so each bank login must supply its own value. Nothing here
     * checks its format.
     */
    @EBConfigMark(name = "corpId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    private String corpId;

    public String getCorpId() {
        return corpId;
    }
}
