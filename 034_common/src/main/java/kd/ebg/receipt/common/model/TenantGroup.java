package kd.ebg.receipt.common.model;

/**
 * 租户分组。
 */
public class TenantGroup {
}
