/*
 * Lists the licensable modules, each pairing a localized display name, a fixed module code, a
 * localized business-scope text and a sort number from 1 to 3. The localized texts are resolved
 * through MultiLangEnumBridge on every getter call. getBusinessScopeWithModuleCode maps a module
 * code back to its scope text.
 */
package kd.ebg.receipt.common.license;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * Description 银企直联模块枚举
 */
public enum EbgLicenseModuleEnum {
    PAY(new MultiLangEnumBridge("银企查询支付","EbgLicenseModuleEnum_0","ebg-receipt-common"), "EBG_QUERY_PAY", new MultiLangEnumBridge("查询余额&明细、普通付款", "EbgLicenseModuleEnum_1", "ebg-receipt-common"), 1),
    RECEIPT(new MultiLangEnumBridge("银企回单","EbgLicenseModuleEnum_2","ebg-receipt-common"), "EBG_RECEIPT", new MultiLangEnumBridge("电子回单业务", "EbgLicenseModuleEnum_3","ebg-receipt-common"), 2),
    NOTE(new MultiLangEnumBridge("银企电票","EbgLicenseModuleEnum_4","ebg-receipt-common"), "EBG_NOTE",new MultiLangEnumBridge("电票业务","EbgLicenseModuleEnum_5","ebg-receipt-common"), 3);

    private MultiLangEnumBridge moduleName;

    private String moduleCode;

    private MultiLangEnumBridge businessScope;

    private int sort;

    EbgLicenseModuleEnum(MultiLangEnumBridge moduleName, String moduleCode, MultiLangEnumBridge businessScope, int sort) {
        this.moduleName = moduleName;
        this.moduleCode = moduleCode;
        this.businessScope = businessScope;
        this.sort = sort;
    }

    public int getSort() {
        return sort;
    }

    public String getModuleName() {
        return moduleName.loadKDString();
    }

    /**
     * Setters replace the value on the shared enum constant, so every caller in the JVM sees the
     * change from then on.
     */
    public void setModuleName(MultiLangEnumBridge moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getBusinessScope() {
        return businessScope.loadKDString();
    }

    /**
     * Scans the constants in declaration order and returns the scope of the first code match, e.g.
     * EBG_NOTE gives NOTE's scope text; an unknown or null code matches nothing and yields an
     * empty string.
     */
    public static String getBusinessScopeWithModuleCode(String moduleCode) {
        EbgLicenseModuleEnum[] values = EbgLicenseModuleEnum.values();
        String result = "";
        for (EbgLicenseModuleEnum ebgLicenseModuleEnum : values) {
            if (ebgLicenseModuleEnum.getModuleCode().equals(moduleCode)) {
                result = ebgLicenseModuleEnum.getBusinessScope();
                break;
            }
        }
        return result;
    }

    public void setBusinessScope(MultiLangEnumBridge businessScope) {
        this.businessScope = businessScope;
    }
}
