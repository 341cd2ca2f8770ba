/*
 * Catalogue of the points where a bank exchange can fail: request packing, connecting, waiting for
 * the response and parsing it. These four repeat for the direct, proxy, signing and login
 * channels, plus an unknown fallback. Each constant holds a numeric id, an English key and a
 * bridge that loads a localized Chinese label. Ids run in blocks of four: 1–4 direct, 5–8 proxy,
 * 9–12 signing, 13–16 login, and 0 is unknown. The three lookups scan values() in declaration
 * order and return UNDEFINE_EXCEPTION instead of null when nothing matches.
 */
package kd.ebg.receipt.common.exception;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum EBExceptionEnum {
    PACK_EXCEPTION(1, "packException", new MultiLangEnumBridge("【请求打包阶段】报错", "EBExceptionEnum_0", "ebg-receipt-common")),
    CONNECTION_EXCEPTION(2, "connectionException", new MultiLangEnumBridge("【建立连接阶段】报错", "EBExceptionEnum_1", "ebg-receipt-common")),
    CONNECTED_EXCEPTION(3, "connectedException", new MultiLangEnumBridge("【等待响应阶段】报错", "EBExceptionEnum_2", "ebg-receipt-common")),
    PARSE_EXCEPTION(4, "parseException", new MultiLangEnumBridge("【响应解析阶段】报错", "EBExceptionEnum_3", "ebg-receipt-common")),
    PROXY_PACK_EXCEPTION(5, "proxy_packException", new MultiLangEnumBridge("【代理请求打包阶段】报错", "EBExceptionEnum_4", "ebg-receipt-common")),
    PROXY_CONNECTION_EXCEPTION(6, "proxy_connectionException", new MultiLangEnumBridge("【建立代理连接阶段】报错", "EBExceptionEnum_5", "ebg-receipt-common")),
    PROXY_CONNECTED_EXCEPTION(7, "proxy_connectedException", new MultiLangEnumBridge("【等待代理响应阶段】报错", "EBExceptionEnum_6", "ebg-receipt-common")),
    PROXY_PARSE_EXCEPTION(8, "proxy_parseException", new MultiLangEnumBridge("【代理响应解析阶段】报错", "EBExceptionEnum_7", "ebg-receipt-common")),
    SIGN_PACK_EXCEPTION(9, "sign_packException", new MultiLangEnumBridge("【签名请求打包阶段】报错", "EBExceptionEnum_8", "ebg-receipt-common")),
    SIGN_CONNECTION_EXCEPTION(10, "sign_connectionException", new MultiLangEnumBridge("【建立签名连接阶段】报错", "EBExceptionEnum_9", "ebg-receipt-common")),
    SIGN_CONNECTED_EXCEPTION(11, "sign_connectedException", new MultiLangEnumBridge("【等待签名响应阶段】报错", "EBExceptionEnum_10", "ebg-receipt-common")),
    SIGN_PARSE_EXCEPTION(12, "sign_parseException", new MultiLangEnumBridge("【签名响应解析阶段】报错", "EBExceptionEnum_11", "ebg-receipt-common")),

    LOGIN_PACK_EXCEPTION(13, "login_packException", new MultiLangEnumBridge("【登录请求打包阶段】报错", "EBExceptionEnum_12", "ebg-receipt-common")),
    LOGIN_CONNECTION_EXCEPTION(14, "login_connectionException", new MultiLangEnumBridge("【建立登录连接阶段】报错", "EBExceptionEnum_13", "ebg-receipt-common")),
    LOGIN_CONNECTED_EXCEPTION(15, "login_connectedException", new MultiLangEnumBridge("【等待登录响应阶段】报错", "EBExceptionEnum_14", "ebg-receipt-common")),
    LOGIN_PARSE_EXCEPTION(16, "login_parseException", new MultiLangEnumBridge("【登录响应解析阶段】报错", "EBExceptionEnum_15", "ebg-receipt-common")),
    /**
     * Id 0, and also the result of every failed lookup. For example, getEnumById(0) and
     * getEnumById(99) both return this constant.
     */
    UNDEFINE_EXCEPTION(0, "undefineException", new MultiLangEnumBridge("未知报错", "EBExceptionEnum_16", "ebg-receipt-common")),
    ;

    private int id;
    private String enName;
    private MultiLangEnumBridge cnName;

    private EBExceptionEnum(int id, String enName, MultiLangEnumBridge cnName) {
        this.id = id;
        this.enName = enName;
        this.cnName = cnName;
    }

    public int getId() {
        return id;
    }

    /**
     * Loaded through MultiLangEnumBridge on every call rather than cached, so the text follows the
     * current language.
     */
    public String getCnName() {
        return cnName.loadKDString();
    }

    public String getEnName() {
        return enName;
    }

    /**
     * Linear scan over all seventeen constants. The ids are distinct, so at most one can match.
     */
    public static EBExceptionEnum getEnumById(int id) {
        for (EBExceptionEnum direction : EBExceptionEnum.values()) {
            if (direction.getId() == id) {
                return direction;
            }
        }
        return UNDEFINE_EXCEPTION;
    }

    /**
     * Case-insensitive, so "PARSEEXCEPTION" finds PARSE_EXCEPTION. A null enName matches nothing,
     * because equalsIgnoreCase(null) is false, so it falls back to UNDEFINE_EXCEPTION.
     */
    public static EBExceptionEnum getEnumByEnName(String enName) {
        for (EBExceptionEnum direction : EBExceptionEnum.values()) {
            if (direction.getEnName().equalsIgnoreCase(enName)) {
                return direction;
            }
        }
        return UNDEFINE_EXCEPTION;
    }

    /**
     * Compares against each freshly loaded label, which loads every label during the scan. A label
     * saved under a different language may not match, and the lookup then falls back to
     * UNDEFINE_EXCEPTION.
     */
    public static EBExceptionEnum getEnumByCnName(String cnName) {
        for (EBExceptionEnum direction : EBExceptionEnum.values()) {
            if (direction.getCnName().equalsIgnoreCase(cnName)) {
                return direction;
            }
        }
        return UNDEFINE_EXCEPTION;
    }

}
