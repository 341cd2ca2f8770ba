/*
 * Builds the descriptor objects that define each bank connection setting: BankLoginConfig entries
 * for login and communication parameters, BankConfig entries for certificate items, and the string
 * keys that name common settings. Each builder creates a fresh BankLoginConfigKey holding the id,
 * then sets the name, the default value and an input type, and for login entries also the
 * read-only and nullable flags. Short overloads only fill in defaults and pass on to fuller ones.
 * The get* family takes plain-text names, while getMl* takes MultiLangEnumBridge names and
 * descriptions. When option values are given, the entry becomes a select, and its labels are
 * translated through SelectValueAndNameEnum only if every value has a match.
 */
package kd.ebg.receipt.common.framework.conf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.SelectValueAndNameEnum;
import kd.ebg.receipt.common.framework.properties.ConfigInputType;
import kd.ebg.receipt.common.model.BankConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;
import kd.ebg.receipt.common.model.BankLoginConfigKey;

public class BankLoginConfigUtil {

    /**
     * Key for the character-set setting; CHARSET_UTF8, CHARSET_GBK and CHARSET_GB18030 below are
     * charset name strings declared alongside it.
     */
    public static final String CHARSET = "charset";

    /**
     * The exchange, sign and validate channels each have their own protocol, URI and port key in
     * the groups below, so each channel is configured separately.
     */
    public static final String EXCHANGE_PROTOCOL = "exchangeProtocol";
    public static final String SIGN_PROTOCOL = "signProtocol";
    public static final String VALIDATE_PROTOCOL = "validateProtocol";

    public static final String FRONT_PROXY_PROTOCOL = "frontProxyProtocol";

    public static final String IP = "ip";
    public static final String EXCHANGE_URI = "exchangeUri";
    public static final String SIGN_URI = "signUri";
    public static final String VALIDATE_URI = "validateUri";

    public static final String EXCHANGE_PORT = "exchangePort";
    public static final String SIGN_PORT = "signPort";
    public static final String VALIDATE_PORT = "validatePort";

    public static final String TIMEOUT = "timeout";


    /**
     * Protocol name strings for the *_PROTOCOL settings, kept in lower case.
     */
    public static final String PROTOCOL_HTTP = "http";
    public static final String PROTOCOL_TCP = "tcp";
    public static final String PROTOCOL_HTTPS = "https";

    public static final int DEAFULT_TIME_OUT = 3;

    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String CHARSET_GBK = "GBK";
    public static final String CHARSET_GB18030 = "GB18030"; // gbk2312超集


    //简单的前置机代理配置
    public static final String front_proxy_ip = "front_proxy_ip";
    public  static final String front_proxy_port = "front_proxy_port";

    /**
     * frontProxy_Port and frontProxy_port differ only in letter case, so they are two separate
     * keys with distinct string values; a value stored under one is never found under the other.
     */
    public  static final String frontProxy_Port = "frontProxy_Port";
    public  static final String frontProxy_port = "frontProxy_port";

    public static final String receipt_Port = "receipt_Port";
    public static final String receipt_Username = "receipt_Username";
    /**
     * The constant is named receipt_cipher but its key string is receipt_Password; stored settings
     * are matched by the string, not by the constant name.
     */
    public static final String receipt_cipher = "receipt_Password";
    public static final String receipt_Proxy = "receipt_Proxy";
    public static final String receipt_achieve_way = "receipt_achieve_way";

    public static final String bank_ftp_ip = "bank_ftp_ip";
    public static final String bank_ftp_port = "bank_ftp_port";
    public static final String ftp_path = "ftp_path";
    public static final String ftp_user_name = "ftp_user_name";
    /**
     * Same pattern as receipt_cipher: the constant name says cipher, while the key string is
     * ftp_password.
     */
    public static final String ftp_cipher = "ftp_password";
    public static final String ftp_cert_path = "ftp_cert_path";
    public static final String front_proxy_path = "front_proxy_path";


    //当天回单和批量推送回单开关
    public static final String is_support_today_receipt = "is_support_today_receipt";
    public static final String is_support_batch_push_receipt = "is_support_batch_push_receipt";

    public static BankLoginConfig getBankLoginConfig(String id) {
// This one-argument overload passes nullable=false; each other overload that chooses a default for
// nullable sets it to true. Name and value are left null.
return getBankLoginConfig( id, null, null, false, false, false);
}

    public static BankLoginConfig getBankLoginConfig(String id, String name) {
return getBankLoginConfig( id, name, null, false, true, false);
}

    public static BankLoginConfig getBankLoginConfig(String id, String name, String value) {
return getBankLoginConfig( id, name, value, false, true, false);
}

    /**
     * The desc overloads pass on to the seven-argument builder, which calls the options builder
     * with null options, so the result is always a text or password entry.
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name, String desc, String value) {
        return getBankLoginConfig( id, name, desc, value, false, true, false);
    }

    public static BankLoginConfig getBankLoginConfig(String id, String name, String value, boolean readonly) {
        return getBankLoginConfig( id, name, value, readonly, true, false);
    }

    public static BankLoginConfig getBankLoginConfig(String id, String name, String desc, String value, boolean readonly) {
        return getBankLoginConfig( id, name, desc, value, readonly, true, false);
    }


    /**
     * 通讯参数项
     *
     * @param id       获取配置值时使用的唯一键
     * @param name     配置项名称
     * @param value    默认值
     * @param readonly 配置项是否只读
     * @return BankLoginConfig
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name, String value, boolean readonly, boolean nullable) {
        return getBankLoginConfig( id, name, value, readonly, nullable, false);
    }

    public static BankLoginConfig getBankLoginConfig(String id, String name, String desc, String value, boolean readonly, boolean nullable) {
        return getBankLoginConfig( id, name, desc, value, readonly, nullable, false);
    }

    /**
     * Builds an entry with no description and no options; isPassword only switches the input type
     * between PASSWORD and TEXT.
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name, String value, boolean readonly, boolean nullable, boolean isPassword) {
        BankLoginConfig config = new BankLoginConfig();

        BankLoginConfigKey key = new BankLoginConfigKey();
        config.setKey(key);

        key.setBankConfigId(id);
        config.setBankConfigName(name);
        config.setBankConfigValue(value);
        config.setNullable(nullable);
        config.setReadOnly(readonly);
        if (isPassword) {
            config.setInputType(ConfigInputType.PASSWORD.getInputType());
        } else {
            config.setInputType(ConfigInputType.TEXT.getInputType());
        }
        return config;
    }

    /**
     * Stores inputType exactly as given, so a null or empty value is kept. In contrast,
     * getBankConfig falls back to TEXT in that case.
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name, String value, boolean readonly, boolean nullable, String inputType) {
        BankLoginConfig config = new BankLoginConfig();
        
        BankLoginConfigKey key = new BankLoginConfigKey();
        config.setKey(key);
        
        key.setBankConfigId(id);
        config.setBankConfigName(name);
        config.setBankConfigValue(value);
        config.setNullable(nullable);
        config.setReadOnly(readonly);
        config.setInputType(inputType);
        return config;
    }

    public static BankLoginConfig getBankLoginConfig(String id, String name, String desc, String value, boolean readonly, boolean nullable, boolean isPassword) {
        // Passes null for sourceValues, so the builder below skips the select branch and picks
        // PASSWORD or TEXT from isPassword.
        return getBankLoginConfig(id, name, desc, null, value, readonly, nullable, isPassword);
    }

    /**
     * Builds a full entry whose option labels are derived from the option values rather than
     * supplied by the caller.
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name, String desc, List<String> sourceValues, String value, boolean readonly, boolean nullable, boolean isPassword) {
        BankLoginConfig config = new BankLoginConfig();
        BankLoginConfigKey key = new BankLoginConfigKey();

        config.setKey(key);

        key.setBankConfigId(id);
        config.setBankConfigName(name);
        config.setBankConfigValue(value);
        config.setSourceValues(sourceValues);
        // Labels start out as the same list as the values. If any value has no
        // SelectValueAndNameEnum match, the raw value strings stay as the labels.
        config.setSourceNames(sourceValues);
        config.setDesc(desc);
        config.setNullable(nullable);
        config.setReadOnly(readonly);

        // A non-empty option list takes priority over isPassword: the entry becomes a select even
        // when isPassword is true.
        if (CollectionUtil.isNotEmpty(sourceValues)) {
            config.setInputType(ConfigInputType.SELECT.getInputType());
            //转换显示
            List<String> sourceNames = new ArrayList<>(sourceValues.size());
            for (String sourceValue : sourceValues) {
                // Each value is looked up by enum name and replaced with the text loaded from
                // getCnName(). Unmatched values add nothing to sourceNames.
                SelectValueAndNameEnum selectValueAndNameEnum = SelectValueAndNameEnum.getEnumByName(sourceValue);
                if (selectValueAndNameEnum != null) {
                    sourceNames.add(selectValueAndNameEnum.getCnName().loadKDString());
                }
            }
            // Labels are swapped in only when every value matched, so names and values stay the
            // same length and line up by index. For example, values [X, Y] where only X matches
            // give one name for two values, so the raw values remain the labels.
            if (sourceNames.size() == sourceValues.size()) {
                config.setSourceNames(sourceNames);
            }
        } else if (isPassword) {
            config.setInputType(ConfigInputType.PASSWORD.getInputType());
        } else {
            config.setInputType(ConfigInputType.TEXT.getInputType());
        }

        return config;
    }

    /**
     * The caller supplies both lists, and no translation or length matching happens here, so the
     * caller must keep sourceNames aligned with sourceValues by index.
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name, String desc, List<String> sourceValues, List<String> sourceNames, String value, boolean readonly, boolean nullable, boolean isPassword) {
        BankLoginConfig config = new BankLoginConfig();
        BankLoginConfigKey key = new BankLoginConfigKey();

        config.setKey(key);

        key.setBankConfigId(id);
        config.setBankConfigName(name);
        config.setBankConfigValue(value);
        config.setSourceValues(sourceValues);
        config.setSourceNames(sourceNames);
        config.setDesc(desc);
        config.setNullable(nullable);
        config.setReadOnly(readonly);

        // Same precedence as the derived-label builder: options first, then password, then text.
        if (CollectionUtil.isNotEmpty(sourceValues)) {
            config.setInputType(ConfigInputType.SELECT.getInputType());
        } else if (isPassword) {
            config.setInputType(ConfigInputType.PASSWORD.getInputType());
        } else {
            config.setInputType(ConfigInputType.TEXT.getInputType());
        }
        return config;
    }

    /**
     * 证书项（暂不支持多语）
     *
     * @param id       证书标识
     * @param name     证书名称
     * @param value    证书默认值
     * @return BankLoginConfig
     */
    public static BankConfig getBankConfig(String id, String name, String value) {
        // Certificate entries built this way default to the PASSWORD input type.
        return getBankConfig(id, name, value, ConfigInputType.PASSWORD.getInputType());
    }

    /**
     * With isUpload the entry is an UPLOAD input, otherwise PASSWORD. In both cases the default
     * value is an empty string.
     */
    public static BankConfig getBankConfig(String id, String name, boolean isUpload) {
        if (isUpload) {
            return getBankConfig(id, name, "", ConfigInputType.UPLOAD.getInputType());
        }
        return getBankConfig(id, name, "", ConfigInputType.PASSWORD.getInputType());
    }

    /**
     * Builds a BankConfig rather than a BankLoginConfig. It sets no nullable, read-only,
     * description or option fields.
     */
    public static BankConfig getBankConfig(String id, String name, String value, String inputType) {
        BankConfig config = new BankConfig();

        BankLoginConfigKey key = new BankLoginConfigKey();
        config.setKey(key);

        key.setBankConfigId(id);
        config.setBankConfigName(name);
        config.setBankConfigValue(value);
        // An empty inputType falls back to TEXT, so the entry always ends up with some input type.
        if (!StringUtils.isEmpty(inputType)) {
            config.setInputType(inputType);
        } else {
            config.setInputType(ConfigInputType.TEXT.getInputType());
        }

        return config;
    }


    /**
     * Multi-language counterparts of the overloads above. Names and descriptions are
     * MultiLangEnumBridge values stored through the Ml setters. The readonly, nullable and
     * isPassword defaults follow the same pattern, and only this one-argument form sets nullable
     * to false.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id) {
        return getMlBankLoginConfig( id, null, null, false, false, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name) {
        return getMlBankLoginConfig( id, name, null, false, true, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String value) {
        return getMlBankLoginConfig( id, name, value, false, true, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String value) {
        return getMlBankLoginConfig( id, name, desc, value, false, true, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String value, boolean readonly) {
        return getMlBankLoginConfig( id, name, value, readonly, true, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String value, boolean readonly) {
        return getMlBankLoginConfig( id, name, desc, value, readonly, true, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String value, boolean readonly, boolean nullable) {
        return getMlBankLoginConfig( id, name, value, readonly, nullable, false);
    }

    /**
     * The name is stored only through setMlBankConfigName; the plain-text config name is not set
     * by this builder.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String value, boolean readonly, boolean nullable, boolean isPassword) {
        BankLoginConfig config = new BankLoginConfig();
        BankLoginConfigKey key = new BankLoginConfigKey();
        config.setKey(key);
        key.setBankConfigId(id);
        config.setMlBankConfigName(name);
        config.setBankConfigValue(value);
        config.setNullable(nullable);
        config.setReadOnly(readonly);
        if (isPassword) {
            config.setInputType(ConfigInputType.PASSWORD.getInputType());
        } else {
            config.setInputType(ConfigInputType.TEXT.getInputType());
        }
        return config;
    }

    /**
     * Like the boolean variant, but inputType is stored as given, including null or empty.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String value, boolean readonly, boolean nullable, String inputType) {
        BankLoginConfig config = new BankLoginConfig();
        BankLoginConfigKey key = new BankLoginConfigKey();
        config.setKey(key);
        key.setBankConfigId(id);
        config.setMlBankConfigName(name);
        config.setBankConfigValue(value);
        config.setNullable(nullable);
        config.setReadOnly(readonly);
        config.setInputType(inputType);
        return config;
    }

    /**
     * Passes null for both sourceValues and sourceNames, so the nine-argument builder chooses
     * PASSWORD or TEXT from isPassword.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String value, boolean readonly, boolean nullable, boolean isPassword) {
        return getMlBankLoginConfig(id, name, desc,null, null, value, readonly, nullable, isPassword);
    }

    /**
     * Passes isPassword=false, so the chain ends in a TEXT entry with no options.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String value, boolean readonly, boolean nullable) {
        return getMlBankLoginConfig(id, name, desc, value, readonly, nullable, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc,  List<String> sourceValues, List<MultiLangEnumBridge> sourceNames, String value, boolean readonly, boolean nullable, boolean isPassword) {
        BankLoginConfig config = new BankLoginConfig();
        BankLoginConfigKey key = new BankLoginConfigKey();
        config.setKey(key);
        key.setBankConfigId(id);
        config.setMlBankConfigName(name);
        config.setBankConfigValue(value);
        // Caller-supplied labels are set first and are replaced below when every option value
        // matches an enum. They are kept only when the option list is empty or some value has no
        // match.
        config.setMlSourceNames(sourceNames);
        config.setSourceValues(sourceValues);
        // A single description is wrapped in a one-element list, since setMlDesc takes a list. A
        // null desc leaves the description unset.
        if(desc != null){
            List<MultiLangEnumBridge> descList = new ArrayList<>(16);
            descList.add(desc);
            config.setMlDesc(descList);
        }
        config.setNullable(nullable);
        config.setReadOnly(readonly);

        if (CollectionUtil.isNotEmpty(sourceValues)) {
            config.setInputType(ConfigInputType.SELECT.getInputType());
            //转换显示
            List<MultiLangEnumBridge> mlSourceNames = new ArrayList<>(sourceValues.size());
            for (String sourceValue : sourceValues) {
                // Keeps the MultiLangEnumBridge label itself instead of calling loadKDString as
                // the plain-text builder does.
                SelectValueAndNameEnum selectValueAndNameEnum = SelectValueAndNameEnum.getEnumByName(sourceValue);
                if (selectValueAndNameEnum != null) {
                    mlSourceNames.add(selectValueAndNameEnum.getCnName());
                }
            }
            // Same all-or-nothing rule as the plain-text builder. For example, three values with
            // only two matches leave the caller's sourceNames in place.
            if (mlSourceNames.size() == sourceValues.size()) {
                config.setMlSourceNames(mlSourceNames);
            }
        } else if (isPassword) {
            config.setInputType(ConfigInputType.PASSWORD.getInputType());
        } else {
            config.setInputType(ConfigInputType.TEXT.getInputType());
        }
        return config;
    }

    // desc ,是多个参数
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, List<MultiLangEnumBridge> desc, List<String> sourceValues, List<MultiLangEnumBridge> sourceNames, String value, boolean readonly, boolean nullable, boolean isPassword) {
        BankLoginConfig config = new BankLoginConfig();
        BankLoginConfigKey key = new BankLoginConfigKey();
        config.setKey(key);
        key.setBankConfigId(id);
        config.setMlBankConfigName(name);
        config.setBankConfigValue(value);
        config.setMlSourceNames(sourceNames);
        config.setSourceValues(sourceValues);
        config.setMlDesc(desc);
        config.setNullable(nullable);
        config.setReadOnly(readonly);

        if (CollectionUtil.isNotEmpty(sourceValues)) {
            config.setInputType(ConfigInputType.SELECT.getInputType());
            //转换显示
            List<MultiLangEnumBridge> mlSourceNames = new ArrayList<>(sourceValues.size());
            for (String sourceValue : sourceValues) {
                SelectValueAndNameEnum selectValueAndNameEnum = SelectValueAndNameEnum.getEnumByName(sourceValue);
                if (selectValueAndNameEnum != null) {
                    mlSourceNames.add(selectValueAndNameEnum.getCnName());
                }
            }
            // Only a complete match replaces the caller's labels; a partial match leaves them
            // untouched.
            if (mlSourceNames.size() == sourceValues.size()) {
                config.setMlSourceNames(mlSourceNames);
            }
        } else if (isPassword) {
            config.setInputType(ConfigInputType.PASSWORD.getInputType());
        } else {
            config.setInputType(ConfigInputType.TEXT.getInputType());
        }

        return config;
    }
}
