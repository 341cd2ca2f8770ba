package kd.ebg.receipt.banks.zsb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Bank-business config bound to ZSB_DC: the corporate number the bank gives the customer, sent as
 * cms_corp_no in every request head.
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "ZSB_DC")
public class ZsbDcCommConfig {

    /**
     * The name must equal ZsbDcMetaDataImpl.CORP_NO, which declares this login field. It is
     * required and has no default.
     */
    @EBConfigMark(name = "corpNo", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    private String corpNo;

    public String getCorpNo() {
        return corpNo;
    }
}
