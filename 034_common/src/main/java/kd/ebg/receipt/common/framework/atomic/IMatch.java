/*
 * Declares one test deciding whether an implementation applies to a given value of type M.
 */
package kd.ebg.receipt.common.framework.atomic;

public interface IMatch<M> {

	boolean match(M m);
}
