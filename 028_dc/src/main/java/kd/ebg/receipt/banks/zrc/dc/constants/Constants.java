/*
 * Shared constants for ZRC_DC: fixed identifiers, localized bank names loaded through ResManager
 * when the interface is initialized, a business code and a receipt separator.
 */
package kd.ebg.receipt.banks.zrc.dc.constants;

import kd.bos.dataentity.resource.ResManager;

public interface Constants {

    /**
     * Equals the literal ZRC_DC repeated in ZrcDcBankBusinessConfig, BankReceiptDownloadImpl and
     * ZRCDCCommConfig.
     */
    String BANK_VERSION_ID = "ZRC_DC";
    String BANK_NAME = ResManager.loadKDString("张家港农商行", "Constants_0", "ebg-receipt-banks-zrc-dc", new Object[0]);
    String SHORT_NAME = "ZRC";
    String BANK_VERSIOIN_NAME = ResManager.loadKDString("张家港农商行直联版", "Constants_1", "ebg-receipt-banks-zrc-dc", new Object[0]);


    String BIZ_CODE_RECEIPT = "BSElecReceiptListCreate";
    /**
     * Returned by ZRCDcFileParser.getFileSplit.
     */
    String RECEIPTSEPERATOR = "_";

}
