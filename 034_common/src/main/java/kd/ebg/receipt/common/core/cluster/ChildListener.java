package kd.ebg.receipt.common.core.cluster;

import java.util.List;

/**
 * Callback for changes to the child list of a watched node.
 */
public interface ChildListener {

    /**
     * Called when the children of the registered znode changes.
     * @param path
     * @param children
     */
    void childChanged(String path, List<String> children);
}
