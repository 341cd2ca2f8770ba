/*
 * Contract that returns the FEPAccess guarding a customer's bank login under a bank version.
 */
package kd.ebg.receipt.common.framework.lock;

public interface AccessManager {
    FEPAccess getAccess(String customerId, String bankVersionId, String bankLoginId);
}
