/*
 * Holds constants shared by the CMB_DC version: the version ID that links the metadata, property
 * config and annotated config class, the status and download-list keys, and the jpg and pdf format
 * values with their display labels.
 */
package kd.ebg.receipt.banks.cmb.dc.constants;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * 定义相关的常量信息
 *
 */
public class CmbDcConstants {
    public static final String VERSION_ID = "CMB_DC";

    public static final String DOWNLOAD_LIST = "downloadList";

    public static final String STATUS = "status";

    public static final String STATUS_SUCCESS = "success";

    public static final String STATUS_FAIL = "fail";

    public static final String PDF = "pdf";

    public static final String JPG = "jpg";

    public static final MultiLangEnumBridge PDF_NAME = new MultiLangEnumBridge("pdf", null, null);

    public static final MultiLangEnumBridge JPG_NAME = new MultiLangEnumBridge("jpg", null, null);
}
