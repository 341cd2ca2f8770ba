/*
 * Operations over a ZooKeeper connection: creating, deleting and listing nodes, child and state
 * listeners, connection status and closing. ClusterManager relies on create, checkNodeExist,
 * isConnected and close.
 */
package kd.ebg.receipt.common.core.cluster;

import java.util.List;

public interface ZookeeperClient {

    void create(String path, String content, boolean ephemeral);

    void delete(String path);

    List<String> getChildren(String path);

    List<String> addChildListener(String path, ChildListener listener);

    void removeChildListener(String path, ChildListener listener);

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    boolean isConnected();

    void close();

    URL getUrl();

    boolean checkNodeExist(String path);
}
