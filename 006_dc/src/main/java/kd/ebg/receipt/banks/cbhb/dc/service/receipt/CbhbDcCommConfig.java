/*
 * Declares the bank-business configuration for bank version CBHB_DC as two required text settings,
 * a customer number and a user ID, each held in a public field with a getter and setter. The
 * EBConfigMarkType and EBConfigMark annotations carry all the metadata, and the class itself runs
 * no logic.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(
        configType = ConfigType.BANKBUSINESS,
        bankVersionID = "CBHB_DC"
)
public class CbhbDcCommConfig {

	@EBConfigMark(
			name = "CifNo",
			configName = "",
			dataType = ConfigDataType.TEXT,
			defaultValue = "",
			desc = "",
			required = true
	)
	public String cifNo;
	public String getCifNo() {
		return cifNo;
	}

	public void setCifNo(String cifNo) {
		this.cifNo = cifNo;
	}


	@EBConfigMark(
			name = "userID",
			configName = "",
			dataType = ConfigDataType.TEXT,
			defaultValue = "",
			desc = "",
			required = true
	)
	public String userID;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
}
