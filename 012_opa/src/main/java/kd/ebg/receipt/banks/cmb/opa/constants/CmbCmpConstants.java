/*
 * Holds the identifier, localized display name and receipt separator shared by the CMB_OPA receipt
 * bank version.
 */
package kd.ebg.receipt.banks.cmb.opa.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description CMB CMP 版本标识及基本常量
 */
public interface CmbCmpConstants {
    String VERSION_ID = "CMB_OPA";
    String VERSION_NAME = ResManager.loadKDString("招商银行无前置机版", "CmbCmpConstants_0", "ebg-receipt-banks-cmb-opa",
            new Object[0]);

    String RECEIPTSEPERATOR = "_";
}
