/*
 * Contract for a string that identifies the running node among others.
 */
package kd.ebg.receipt.common.core.cluster;

public interface NodeIDGetter {

    /**
     * 节点的唯一标识
     */
    String nodeID();
}
