/*
 * Turns an option name into its localized label. getEnumByName upper-cases the name with the
 * English locale and compares it with each constant name, so "sftp" gives SFTP and its remote SFTP
 * label.
 */
package kd.ebg.receipt.common.constant;

import java.util.Locale;
import java.util.Objects;

/**
 * desc: 选项值到显示名称的翻译枚举
 */
public enum SelectValueAndNameEnum {

    SFTP(PropertiesOptions.REMOTE_SFTP_ACHIEVE_NAME),
    FRONT(PropertiesOptions.FRONT_PROXY_NAME),
    MOBILE(PropertiesOptions.MOBILE_DESC),
    EMAIL(PropertiesOptions.EMAIL_DESC),
    OFF(PropertiesOptions.OFF_NAME),
    ON(PropertiesOptions.ON_NAME),
    ALL(PropertiesOptions.ALL_NAME),
    PRINT(PropertiesOptions.PRINT_NAME),
    UNPRINT(PropertiesOptions.UNPRINT_NAME);


    private MultiLangEnumBridge cnName;


    SelectValueAndNameEnum(MultiLangEnumBridge cnName) {
        this.cnName = cnName;
    }

    public MultiLangEnumBridge getCnName() {
        return cnName;
    }

    /**
     * The constant is shared by the whole JVM, so a label set here changes what every caller sees.
     */
    public void setCnName(MultiLangEnumBridge cnName) {
        this.cnName = cnName;
    }

    /**
     * Returns null when no constant matches. A null name throws NullPointerException when
     * toUpperCase is called on it.
     */
    public static SelectValueAndNameEnum getEnumByName(String name){
        SelectValueAndNameEnum[] values = SelectValueAndNameEnum.values();
        for(SelectValueAndNameEnum value : values){
            // Locale.ENGLISH keeps the upper-casing the same under any default locale, so "i"
            // always becomes "I".
            if(Objects.equals(value.name(), name.toUpperCase(Locale.ENGLISH))){
                return value;
            }
        }
        return null;
    }


}
