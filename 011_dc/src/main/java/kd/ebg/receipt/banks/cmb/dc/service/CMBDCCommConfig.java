/*
 * Binds the bank-business configuration of version CMB_DC to plain fields. Each EBConfigMark names
 * its field after a key constant from CmbMetaDataImpl, which ties the field to that key. Only
 * receiptBankClientUserName is marked required. cmb_receipt_format defaults to jpg, the same value
 * CmbMetaDataImpl preselects, while the other two fields default to empty. The fields are public,
 * and their getters and setters read and write them directly without checks.
 */
package kd.ebg.receipt.banks.cmb.dc.service;

import kd.ebg.receipt.banks.cmb.dc.CmbMetaDataImpl;
import kd.ebg.receipt.banks.cmb.dc.constants.CmbDcConstants;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = CmbDcConstants.VERSION_ID)
public class CMBDCCommConfig {
    @EBConfigMark(name = CmbMetaDataImpl.receiptBankClientUserName, configName = "", defaultValue = "", desc = "", dataType = ConfigDataType.TEXT, required = true)
    public String receiptBankClientUserName;
    @EBConfigMark(name = CmbMetaDataImpl.receiptTypeList, configName = "", defaultValue = "", desc = "", dataType = ConfigDataType.TEXTAREA)
    public String receiptTypeList;
    @EBConfigMark(name = CmbMetaDataImpl.CMB_RECEIPT_FORMAT, configName = "", defaultValue = "jpg", desc = "", dataType = ConfigDataType.TEXTAREA)
    public String cmb_receipt_format;

    public String getReceiptBankClientUserName() {
        return receiptBankClientUserName;
    }

    public void setReceiptBankClientUserName(String receiptBankClientUserName) {
        this.receiptBankClientUserName = receiptBankClientUserName;
    }

    public String getReceiptTypeList() {
        return receiptTypeList;
    }

    public void setReceiptTypeList(String receiptTypeList) {
        this.receiptTypeList = receiptTypeList;
    }

    public String getCmb_receipt_format() {
        return cmb_receipt_format;
    }

    public void setCmb_receipt_format(String cmb_receipt_format) {
        this.cmb_receipt_format = cmb_receipt_format;
    }
}
