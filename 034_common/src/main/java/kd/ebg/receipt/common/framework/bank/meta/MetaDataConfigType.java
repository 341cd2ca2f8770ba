/*
 * Enumerates the groups that bank login configuration entries are sorted into, each with a stored
 * name, a localized description and a category of "ebg" or "receipt". The static lookups scan all
 * values by stored name, so code that keeps only the name string can recover the description or
 * category.
 */
package kd.ebg.receipt.common.framework.bank.meta;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

public enum MetaDataConfigType {

	/**
     * 基本配置
     */
	BASE_CONFIG("base_config" ,new MultiLangEnumBridge("基本配置","MetaDataConfigType_0","ebg-receipt-common"),"ebg"),
    /**
     * 其他配置
     */
	EXTRA_CONFIG("extra_config" ,new MultiLangEnumBridge("其他配置","MetaDataConfigType_1","ebg-receipt-common"),"ebg"),
    /**
     * 金蝶前置代理配置
     */
	PROXY_CONFIG("proxy_config" , new MultiLangEnumBridge("金蝶前置代理配置", "MetaDataConfigType_2", "ebg-receipt-common"),"ebg"),
    /**
     * 证书密钥配置
     */
	PGP_CONFIG("pgp_config" , new MultiLangEnumBridge("证书密钥配置", "MetaDataConfigType_3", "ebg-receipt-common"),"ebg"),
    /**
     * 回单获取方式配置，sftp，银行登录前置
     */
	RECEIPT_ACHIEVEWAY_CONFIG("receipt_achieveway_config" , new MultiLangEnumBridge("回单获取方式配置", "MetaDataConfigType_4", "ebg-receipt-common"),"receipt"),
	
    /**
     * 回单业务配置
     */
	RECEIPT_CONFIG("receipt_config" , new MultiLangEnumBridge("回单业务配置", "MetaDataConfigType_5", "ebg-receipt-common"),"receipt"),
    /**
     * 对账单配置
     */
	RECONCILIATION_CONFIG("reconciliation_config" , new MultiLangEnumBridge("对账单配置", "MetaDataConfigType_6", "ebg-receipt-common"),"receipt");
	private String name;
    /**
     * The first four constants use "ebg"; the achieve-way, receipt and reconciliation ones use
     * "receipt".
     */
    private String type;
	private MultiLangEnumBridge desc;

	MetaDataConfigType(String name, MultiLangEnumBridge desc,String type) {
		this.name = name;
		this.desc = desc;
        this.type = type;
	}

	public String getName(){
		return name;
	}
	/**
	 * Resolves the localized text on every call rather than caching it.
	 */
	public String getDesc(){
		return desc.loadKDString();
	}

    public String getType(){
        return type;
    }
	
	/**
	 * Linear scan over all seven constants; a null or unknown name matches none.
	 */
	public static String getDescByName(String name){
		for(MetaDataConfigType type : MetaDataConfigType.values()){
			if(type.getName().equals(name)){
				return type.getDesc();
			}
		}
		// An empty string, not null, signals that no constant has this name.
		return "";
	}

    public static String getTypeByName(String name) {
        for (MetaDataConfigType type : MetaDataConfigType.values()) {
            if (type.getName().equals(name)) {
                return type.getType();
            }
        }
        return "";
    }
}
