/*
 * Binds the ZRC_DC bank-business setting receiptFilePath, a required text item with an empty
 * default, to a plain public field with a getter and setter.
 */
package kd.ebg.receipt.banks.zrc.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "ZRC_DC")
public class ZRCDCCommConfig {

    /**
     * The name must equal ZrcDcMetaDataImpl.receiptFilePath, and bankVersionID above must equal
     * Constants.BANK_VERSION_ID.
     */
    @EBConfigMark(name = "receiptFilePath",configName = "",dataType = ConfigDataType.TEXT,defaultValue = "",desc = "",required = true)
    public String receiptFilePath;

    public String getReceiptFilePath() {
        return receiptFilePath;
    }

    public void setReceiptFilePath(String receiptFilePath) {
        this.receiptFilePath = receiptFilePath;
    }
}
