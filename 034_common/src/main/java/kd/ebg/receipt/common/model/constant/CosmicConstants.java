/*
 * String codes for audit status, enable flags, a space separator and bank login config types.
 */
package kd.ebg.receipt.common.model.constant;

public interface CosmicConstants {

    String STATUS_AUDITED = "C";
    String ENABLE_ENABLE = "1";
    String ENABLE_DISABLE = "0";
    String emptySplit = " ";
    String BANK_LOGIN_CONFIG_TYPE_MASTER = "0";
    String BANK_LOGIN_CONFIG_TYPE_EXCLUSIVE = "1";
}
