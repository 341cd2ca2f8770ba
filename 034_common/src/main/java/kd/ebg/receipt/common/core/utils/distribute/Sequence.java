/*
 * Empty class with no fields or methods, so it holds no state.
 */
package kd.ebg.receipt.common.core.utils.distribute;

public class Sequence {
}
