/*
 * Holds the business settings for the BOC_NET version as plain string fields with getters and
 * setters. The class-level mark ties it to the BANKBUSINESS config type and to
 * BocNetConstants.VERSION_ID, and each field mark names the setting that field carries. Most of
 * those names repeat the keys declared in BocNetMetaDataImpl: custid, cusopr, oprpwd, termid,
 * conagrno and isDownloadOverdueReconciliation. Charset is the one exception; its default echoes
 * the charset set in baseConfigInit.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt;

import kd.ebg.receipt.banks.boc.net.constants.BocNetConstants;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = BocNetConstants.VERSION_ID)
public class BOCNETCommConfig {

    @EBConfigMark(name = "custid", configName = "", desc = "")
    private String custid;

    @EBConfigMark(name = "cusopr", configName = "", desc = "")
    private String cusopr;

    /**
     * Flagged with the PASSWORD data type; it carries the value registered under
     * BocNetMetaDataImpl's cipher key, oprpwd.
     */
    @EBConfigMark(name = "oprpwd", configName = "", dataType = ConfigDataType.PASSWORD, desc = "")
    private String oprpwd;

    @EBConfigMark(name = "termid", configName = "", desc = "")
    private String termid;

    /**
     * The Java field is conagrNo, but the mark name is the lowercase conagrno, which matches the
     * key in BocNetMetaDataImpl; the default is empty because the agreement number is optional.
     */
    @EBConfigMark(name = "conagrno", configName = "", desc = "", defaultValue = "")
    private String conagrNo;

    /**
     * The UTF-8 default is the same charset that BocNetMetaDataImpl.baseConfigInit sets.
     */
    @EBConfigMark(name = "charset", configName = "", desc = "",defaultValue = "UTF-8")
    private String charset;

    /**
     * Kept as text rather than a boolean; its default "false" is one of the two option values,
     * "true" and "false", offered for this key in getReconciliationConfig.
     */
    @EBConfigMark(name = "isDownloadOverdueReconciliation", configName = "", desc = "", defaultValue = "false")
    private String isDownloadOverdueReconciliation;

    public String getCustid() {
        return custid;
    }

    public void setCustid(String custid) {
        this.custid = custid;
    }

    public String getCusopr() {
        return cusopr;
    }

    public void setCusopr(String cusopr) {
        this.cusopr = cusopr;
    }

    public String getOprpwd() {
        return oprpwd;
    }

    public void setOprpwd(String oprpwd) {
        this.oprpwd = oprpwd;
    }

    public String getTermid() {
        return termid;
    }

    public void setTermid(String termid) {
        this.termid = termid;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getIsDownloadOverdueReconciliation() {
        return isDownloadOverdueReconciliation;
    }

    public void setIsDownloadOverdueReconciliation(String isDownloadOverdueReconciliation) {
        this.isDownloadOverdueReconciliation = isDownloadOverdueReconciliation;
    }

    public String getConagrNo() {
        return conagrNo;
    }

    public void setConagrNo(String conagrNo) {
        this.conagrNo = conagrNo;
    }
}
