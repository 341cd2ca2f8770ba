/*
 * Wraps a Curator client for ZooKeeper node management, child-node watching and connection-state
 * notification. The constructor builds the client from the URL and starts it. Connection-state
 * changes are fanned out to the registered StateListeners. Child watches are kept per path and
 * listener in childListeners, each as a ChildWatcher that re-arms itself on every event. After
 * close() the closed flag makes isConnected report false.
 */
package kd.ebg.receipt.common.core.cluster;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;

/**
 * 基于 Curator 的 ZooKeeper 客户端
 * 构造时按 URL 的连接串建立客户端并在后台连接（不等待连接成功），有用户名时使用 digest 认证。
 */
public class CuratorZookeeperClient implements ZookeeperClient {

    /**
     * Shared by all instances; used only to report a failure while closing.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(CuratorZookeeperClient.class);

    /**
     * Passed to Curator as the connection timeout.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;

    /**
     * Passed to Curator as the session timeout. In ZooKeeper, ephemeral nodes made by create(...,
     * true) disappear once a session expires.
     */
    private static final int SESSION_TIMEOUT_MS = 60000;

    private final URL url;

    private final CuratorFramework client;

    /**
     * Copy-on-write, so stateChanged iterates a snapshot and listeners may add or remove
     * themselves while being notified.
     */
    private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<>();

    /**
     * Keyed by path, then by listener. Registering the same listener twice on a path reuses one
     * ChildWatcher instead of creating a second one.
     */
    private final Map<String, Map<ChildListener, ChildWatcher>> childListeners = new ConcurrentHashMap<>();

    private volatile boolean closed = false;

    public CuratorZookeeperClient(URL url) {
        this.url = url;
        // RetryNTimes(1, 1000) makes each failed operation retry once after 1000 ms before its
        // error reaches the caller.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(url.getConnectString())
                .retryPolicy(new RetryNTimes(1, 1000))
                .connectionTimeoutMs(CONNECTION_TIMEOUT_MS)
                .sessionTimeoutMs(SESSION_TIMEOUT_MS);
        String username = url.getUsername();
        if (username != null && !username.isEmpty()) {
            // A null password becomes empty, so user "u" authenticates with the bytes of "u:".
            String password = url.getPassword() == null ? "" : url.getPassword();
            builder.authorization("digest", (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        client = builder.build();
        // Registered before start() so the first CONNECTED event is not missed. SUSPENDED and
        // other states are ignored, and LOST is reported as DISCONNECTED.
        client.getConnectionStateListenable().addListener((CuratorFramework curatorFramework, ConnectionState state) -> {
            if (state == ConnectionState.LOST) {
                stateChanged(StateListener.DISCONNECTED);
            } else if (state == ConnectionState.CONNECTED) {
                stateChanged(StateListener.CONNECTED);
            } else if (state == ConnectionState.RECONNECTED) {
                stateChanged(StateListener.RECONNECTED);
            }
        });
        // start() only begins connecting in the background. Operations called right after it
        // depend on the retry policy and timeouts.
        client.start();
    }

    public CuratorFramework getCuratorFramework() {
        return client;
    }

    @Override
    public void create(String path, String content, boolean ephemeral) {
        // A null content is stored as an empty node, not as the text "null".
        byte[] data = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
        try {
            client.create().creatingParentsIfNeeded()
                    .withMode(ephemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT)
                    .forPath(path, data);
        } catch (KeeperException.NodeExistsException e) {
            // When the node already exists, only its data is replaced. The node keeps the mode it
            // was created with, even if ephemeral differs.
            try {
                client.setData().forPath(path, data);
            } catch (Exception ex) {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(String path) {
        try {
            // Removes the whole subtree. A path that is already gone is treated as success.
            client.delete().deletingChildrenIfNeeded().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            // 节点不存在，无需删除
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> getChildren(String path) {
        try {
            // Returns child names relative to path, not full paths.
            return client.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> addChildListener(String path, ChildListener listener) {
        // The watcher is stored before the read, so a listener added for a missing path stays
        // registered even though an empty list is returned.
        ChildWatcher watcher = childListeners.computeIfAbsent(path, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(listener, ChildWatcher::new);
        try {
            return client.getChildren().usingWatcher(watcher).forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void removeChildListener(String path, ChildListener listener) {
        Map<ChildListener, ChildWatcher> watchers = childListeners.get(path);
        if (watchers != null) {
            // unwatch only clears the listener. The ZooKeeper watch stays set until it fires, and
            // then process stops without re-arming.
            ChildWatcher watcher = watchers.remove(listener);
            if (watcher != null) {
                watcher.unwatch();
            }
        }
    }

    @Override
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public boolean isConnected() {
        // The flag is checked first, so a closed client reports disconnected without touching
        // Curator.
        return !closed && client.getZookeeperClient().isConnected();
    }

    @Override
    public void close() {
        // Repeated calls are no-ops. A failure in Curator's close is logged, not thrown.
        if (closed) {
            return;
        }
        closed = true;
        try {
            client.close();
        } catch (Exception e) {
            logger.warn("关闭zookeeper客户端异常：{}", e.getMessage());
        }
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public boolean checkNodeExist(String path) {
        try {
            // checkExists yields the node's Stat, or null when it does not exist.
            return client.checkExists().forPath(path) != null;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Each listener is called on Curator's event thread in iteration order. An exception from one
     * listener stops the rest.
     */
    private void stateChanged(int state) {
        for (StateListener listener : stateListeners) {
            listener.stateChanged(state);
        }
    }

    /**
     * ZooKeeper 的 watcher 只触发一次，收到通知后重新注册并把最新的子节点交给监听器
     */
    private class ChildWatcher implements CuratorWatcher {

        private volatile ChildListener listener;

        ChildWatcher(ChildListener listener) {
            this.listener = listener;
        }

        void unwatch() {
            this.listener = null;
        }

        @Override
        public void process(WatchedEvent event) throws Exception {
            // The volatile listener is read once into a local, so an unwatch() racing with this
            // call cannot turn it null halfway.
            ChildListener current = listener;
            // Connection events carry no path. They are dropped without re-arming, because the
            // watch is still waiting for a node event.
            if (current == null || event.getPath() == null) {
                return;
            }
            List<String> children;
            try {
                // The watch is re-armed before the listener runs, so changes made while the
                // listener works still trigger another event.
                children = client.getChildren().usingWatcher(this).forPath(event.getPath());
            } catch (KeeperException.NoNodeException e) {
                children = Collections.emptyList();
            }
            current.childChanged(event.getPath(), children);
        }
    }
}
