/*
 * Holds the one version ID shared by this bank's metadata, parser and config.
 */
package kd.ebg.receipt.banks.abc.dc.constants;

public interface Constants {
	String bankVersionId = "ABC_DC";
}
