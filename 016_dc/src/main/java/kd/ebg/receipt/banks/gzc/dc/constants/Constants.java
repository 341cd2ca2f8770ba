package kd.ebg.receipt.banks.gzc.dc.constants;

/**
 * Changing either value changes where files are stored and how receipt file names are split.
 */
public interface Constants {

    /**
     * The version id shared by the metadata, the parser and the download step's bak path.
     */
    String BANK_VERSION = "GZC_DC";
    /**
     * Separator used to join and split receipt file names.
     */
    String RECEIPTSEPERATOR = "_";

}
