/*
 * Two ways of getting receipts, bank_login and sftp, each with a description resolved through
 * loadKDString when getDesc is called. getEnumByDesc maps a stored code string back to a constant.
 */
package kd.ebg.receipt.common.constant.monitor;

import java.util.Objects;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum ReceiptPushWayEnum {

    BANK_LOGIN(new MultiLangEnumBridge("前置机代理获取","ReceiptPushWayEnum_0","ebg-receipt-common"),"bank_login"),
    SFTP(new MultiLangEnumBridge("远程SFTP获取","ReceiptPushWayEnum_1","ebg-receipt-common"),"sftp");

    private MultiLangEnumBridge desc;
    private String code;
    ReceiptPushWayEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    /**
     * Compares the argument with each constant's code, not its description, using case-sensitive
     * Objects.equals. Anything unmatched falls back to BANK_LOGIN, so "sftp" gives SFTP while
     * "SFTP" or an unknown value gives BANK_LOGIN.
     */
    public static ReceiptPushWayEnum getEnumByDesc(String code){
        ReceiptPushWayEnum[] enums = ReceiptPushWayEnum.values();
        for(ReceiptPushWayEnum e:enums){
            if(Objects.equals(code,e.getCode())){
                return e ;
            }
        }
        return ReceiptPushWayEnum.BANK_LOGIN;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public void setDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
