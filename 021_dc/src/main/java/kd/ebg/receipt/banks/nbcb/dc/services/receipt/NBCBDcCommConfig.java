/*
 * Bank-business settings for the NBCB_DC version, built per bank login through EBConfigBuilder
 * from the fields marked with EBConfigMark. All four values are held as text, including the
 * 'false' flags, so callers compare strings rather than booleans.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "NBCB_DC")
public class NBCBDcCommConfig {

    /**
     * Prefix joined directly to the archive path returned by the bank; the default ends with a
     * slash because no separator is added in between.
     */
    @EBConfigMark(name = "urlPre", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "https://mybank.nbcb.com.cn/", desc = "", required = true)
    public String urlPre;

    @EBConfigMark(name = "isNeedLogin", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "false", desc = "", required = true)
    public String isNeedLogin;

    @EBConfigMark(name = "nbcb_dc_isSig", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "false", desc = "", required = true)
    public String isSig;

    /**
     * Only the exact value 'JYXH' makes the list step keep the bank's returned value as the file
     * link; the default 'serialNo', or any other value, keeps the generated serial number.
     */
    @EBConfigMark(name = "checkPutParam", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "serialNo", desc = "", required = true)
    public String checkPutParam;

    public String getUrlPre() {
        return urlPre;
    }

    public void setUrlPre(String urlPre) {
        this.urlPre = urlPre;
    }

    public String getIsNeedLogin() {
        return isNeedLogin;
    }

    public void setIsNeedLogin(String isNeedLogin) {
        this.isNeedLogin = isNeedLogin;
    }

    public String getIsSig() {
        return isSig;
    }

    public void setIsSig(String isSig) {
        this.isSig = isSig;
    }

    public String getCheckPutParam() {
        return checkPutParam;
    }

    public void setCheckPutParam(String checkPutParam) {
        this.checkPutParam = checkPutParam;
    }
}
