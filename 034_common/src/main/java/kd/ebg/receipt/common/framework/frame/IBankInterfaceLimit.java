/*
 * Contract for a limit: a wait interval and a permission check.
 */
package kd.ebg.receipt.common.framework.frame;

public interface IBankInterfaceLimit {

    long getInterval();
    boolean canDoIt();
}
