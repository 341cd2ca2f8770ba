/*
 * Holds the business settings for each ABC_DC login, bound by EBConfigMark names, and normalizes
 * option values before callers read them. ABCDCFileParser builds it for the current login and
 * compares getPushWay with "true". The push-mode getters accept both the "Y"/"N" options declared
 * here and the "true"/"false" strings that the abcPushMode login option in AbcDcMetaDataImpl
 * stores.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt;

import static kd.ebg.receipt.banks.abc.dc.constants.Constants.bankVersionId;

import java.util.Objects;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType( configType = ConfigType.BANKBUSINESS, bankVersionID = bankVersionId)
public class AbcDcCommonConfig {
    /**
     * This field is bound under the same name, abcPushMode, as the login option that
     * AbcDcMetaDataImpl registers with the values "true" and "false".
     */
    @EBConfigMark(name = "abcPushMode", configName = ""
            , dataType = ConfigDataType.OPTON, desc = "", optionValues = {"Y", "N"}, defaultValue = "Y", required = true)
    private String abcPushMode;

    /**
     * Declared options are "Y"/"N" with default "Y"; getPushWay maps them to "true"/"false",
     * the values the parser checks.
     */
    @EBConfigMark(name = "isPushedFromMaster", configName = "",
            dataType = ConfigDataType.OPTON, optionValues = {"Y", "N"}, defaultValue = "Y", required = true, desc = "")
    private String pushWay;

    /**
     * Only "true" and "false" are declared, so getAccNo17L has nothing to translate; the
     * annotation's default is "false".
     */
    @EBConfigMark(name = "oppAccNo17LengthInDetail", configName = "",
            dataType = ConfigDataType.OPTON, optionValues = {"true", "false"}, defaultValue = "false", required = true, desc = "")
    private String accNo17L;

    /**
     * CorpNo and OpNo carry only a binding name, with no default or required flag, and their
     * getters return them as stored.
     */
    @EBConfigMark(name = "CorpNo")
    private String CorpNo;

    @EBConfigMark(name = "OpNo")
    private String OpNo;

    /**
     * The charset defaults to GBK, the same charset baseConfigInit sets for the channel.
     */
    @EBConfigMark(name = "charset",defaultValue = "GBK")
    private String charset;
    /**
     * Maps "Y"/"N" as well as "true"/"false" to "true"/"false"; callers compare the result with "true".
     */
    public String getAbcPushMode() {
        if(Objects.equals(this.abcPushMode,"true") || Objects.equals(this.abcPushMode,"Y")){
            return "true";
        }else if(Objects.equals(this.abcPushMode,"false") || Objects.equals(this.abcPushMode,"N")){
            return "false";
        }
        // Any value other than the four recognized ones, null included, is returned as stored.
        return abcPushMode;
    }

    public void setAbcPushMode(String abcPushMode) {
        this.abcPushMode = abcPushMode;
    }


    /**
     * Maps "Y"/"N" as well as "true"/"false" to "true"/"false"; callers compare the result with "true".
     */
    public String getPushWay() {
        if(Objects.equals(this.pushWay,"true") || Objects.equals(this.pushWay,"Y")){
            return "true";
        }else if(Objects.equals(this.pushWay,"false") || Objects.equals(this.pushWay,"N")){
            return "false";
        }
        // The comparison is case-sensitive, so a stored "y" comes back as "y", which is not
        // "true", and ABCDCFileParser then reads the "-" layout.
        return pushWay;
    }

    public void setPushWay(String pushWay) {
        this.pushWay = pushWay;
    }

    public String getAccNo17L() {
        // Only the exact strings "true" and "false" are matched, and both map to themselves;
        // anything else is returned unchanged.
        if(Objects.equals(this.accNo17L,"true")){
            return "true";
        }else if(Objects.equals(this.accNo17L,"false")){
            return "false";
        }
        return accNo17L;
    }

    public void setAccNo17L(String accNo17L) {
        this.accNo17L = accNo17L;
    }

    public String getCorpNo() {
        return CorpNo;
    }

    public void setCorpNo(String corpNo) {
        CorpNo = corpNo;
    }

    public String getOpNo() {
        return OpNo;
    }

    public void setOpNo(String opNo) {
        OpNo = opNo;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
