/*
 * Declares the bank-business configuration fields for this version through EBConfigMark
 * annotations, bound to the version id in the class-level mark. Three fields carry the explicit
 * mark names cstNo, userNo and userId, which are the same keys as the login extras in
 * CabcDcMetaDataImpl. The signing IP and port have no mark name, and their field names equal the
 * receipt base config keys declared there. All five fields are marked required with empty
 * defaults, and each has a plain get/set pair.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt;

import kd.ebg.receipt.banks.cabc.dc.constants.CabcDcConstants;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 电子回执：
 * 包含字段cstNo 客户号
 * 企业操作员号userNo
 * 其他为固定字段
 *
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = CabcDcConstants.VERSION_ID)
public class CabcDcCommConfig {

    /**
     * 客户号码
     */
    @EBConfigMark(
            name = "cstNo",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    private String receipFitchList_cstNo;
    /**
     * 企业操作员号
     */
    @EBConfigMark(
            name = "userNo",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    private String receipFitchList_userNo;

    /**
     * 客户ID标识
     */
    @EBConfigMark(
            name = "userId",
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    private String receipFitchList_userId;

    /**
     * 签名服务所在的ip
     */
    @EBConfigMark(
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    private String receipFitchList_signIp;

    /**
     * 签名服务所在的PORT
     */
    @EBConfigMark(
            configName = "",
            dataType = ConfigDataType.TEXT,
            defaultValue = "",
            desc = "",
            required = true)
    private int receipFitchList_signPort;

    /**
     * Customer number; the accessors below do no checks, so null comes back until a value is set.
     */
    public String getReceipFitchList_cstNo() {
        return receipFitchList_cstNo;
    }

    public void setReceipFitchList_cstNo(String receipFitchList_cstNo) {
        this.receipFitchList_cstNo = receipFitchList_cstNo;
    }

    public String getReceipFitchList_userNo() {
        return receipFitchList_userNo;
    }

    public void setReceipFitchList_userNo(String receipFitchList_userNo) {
        this.receipFitchList_userNo = receipFitchList_userNo;
    }

    public String getReceipFitchList_userId() {
        return receipFitchList_userId;
    }

    public void setReceipFitchList_userId(String receipFitchList_userId) {
        this.receipFitchList_userId = receipFitchList_userId;
    }

    /**
     * IP of the signing service, kept as text without validation.
     */
    public String getReceipFitchList_signIp() {
        return receipFitchList_signIp;
    }

    public void setReceipFitchList_signIp(String receipFitchList_signIp) {
        this.receipFitchList_signIp = receipFitchList_signIp;
    }

    /**
     * The port is stored as an int, so an unset value reads as 0, although its mark declares TEXT
     * data.
     */
    public int getReceipFitchList_signPort() {
        return receipFitchList_signPort;
    }

    public void setReceipFitchList_signPort(int receipFitchList_signPort) {
        this.receipFitchList_signPort = receipFitchList_signPort;
    }

}
