/*
 * Shared constants for the PSBC_SRDC version: its ID, localized display name, a hyphen separator
 * and the GBK encoding.
 */
package kd.ebg.receipt.banks.psbc.srdc.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 常量
 */
public interface PsbcdcConstant {
    //版本号
    String VERSION_ID = "PSBC_SRDC";

    //版本名称
    String VERSION_NAME = ResManager.loadKDString("中国邮政储蓄银行直联2.0系统", "PsbcdcConstant_0", "ebg-receipt-banks-psbc-srdc", new Object[0]);

    String SEPERATOR = "-";

    /**
     * The same charset PsbcSrdcMetaDateImpl sets as its connection default.
     */
    String ENCODING = "GBK";
}
