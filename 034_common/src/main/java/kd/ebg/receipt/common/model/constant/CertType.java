/*
 * Enumerates certificate kinds, each pairing a code string with a multi-language label that
 * getName resolves on every call; getNameByType maps a stored code back to its label.
 */
package kd.ebg.receipt.common.model.constant;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum CertType {

    PLATEFORM_CER("PLATEFORM_CER", new MultiLangEnumBridge("银行证书", "CertType_0", "ebg-receipt-common")),
    BANKLOGIN_CER("BANKLOGIN_CER", new MultiLangEnumBridge("前置机证书", "CertType_1", "ebg-receipt-common")),
    CA_CER("CA_CER", new MultiLangEnumBridge("CA证书", "CertType_2", "ebg-receipt-common")),
    PROXY_CER("PROXY_CER", new MultiLangEnumBridge("网络代理证书", "CertType_3", "ebg-receipt-common")),
    ACNT_CER("ACNT_CER", new MultiLangEnumBridge("账号证书", "CertType_4", "ebg-receipt-common"));

    private String type;
    private MultiLangEnumBridge name;

    CertType(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /**
     * Setters change the single shared enum constant, so a new value is seen by every caller and
     * by getNameByType.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * Scans constants in declaration order, comparing codes with equals; a null or unknown code
     * matches nothing and yields an empty string, while "CA_CER" yields the CA_CER label.
     */
    public static String getNameByType(String type) {
        for (CertType certType : CertType.values()) {
            if (certType.getType().equals(type)) {
                return certType.getName();
            }
        }
        return "";
    }
}
