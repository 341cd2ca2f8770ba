/*
 * Holds the BOC_NET version ID and shared keys; GZ and ZIP are regular expressions whose escaped
 * dots match the literal file extensions.
 */
package kd.ebg.receipt.banks.boc.net.constants;

public class BocNetConstants {
    public static final String VERSION_ID = "BOC_NET";
    public static final String LOGIN_ACCESS_TOKEN_KEY = "_token";
    public static final String BALANCE_RECONCILIATION = "balanceReconciliation";

    public static final String GZ = "\\.gz";

    public static final String ZIP = "\\.zip";
}
