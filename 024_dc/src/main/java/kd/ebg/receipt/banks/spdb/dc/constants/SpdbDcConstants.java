/*
 * Shared constants for the SPDB_DC version: its id, the pushWay value that selects the SFTP
 * channel, and the localized display names of the two push ways.
 */
package kd.ebg.receipt.banks.spdb.dc.constants;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * 浦发银行直联版常量
 */
public interface SpdbDcConstants {

    String VERSION_ID = "SPDB_DC";

    /**
     * 文件推送通道 pushWay 的取值
     */
    String PUSH_WAY_SFTP = "SFTP";

    /**
     * Each bridge pairs a default label with a resource key in this module's resource bundle.
     */
    MultiLangEnumBridge PUSH_WAY_SFTP_NAME = new MultiLangEnumBridge("SFTP服务", "SpdbDcConstants_0", "ebg-receipt-banks-spdb-dc");
    MultiLangEnumBridge PUSH_WAY_API_NAME = new MultiLangEnumBridge("API服务（WJ01接口）", "SpdbDcConstants_1", "ebg-receipt-banks-spdb-dc");
}
