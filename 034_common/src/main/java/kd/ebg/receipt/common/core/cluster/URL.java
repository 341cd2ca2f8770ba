/*
 * Holds the registry address used by CuratorZookeeperClient: credentials for digest auth and the
 * connect string. It also stores a path and a read-only copy of extra parameters.
 */
package kd.ebg.receipt.common.core.cluster;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册中心地址：用户名、密码、地址（host[:port]，多个以逗号分隔）、路径和附加参数
 */
public class URL implements Serializable {

    private final String username;

    private final String password;

    private final String host;

    private final String path;

    private final Map<String, String> parameters;

    public URL(String username, String password, String host, String path, Map<String, String> parameters) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.path = path;
        // The map is copied, so later changes to the caller's map are not seen. A null map becomes
        // an empty one.
        this.parameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(parameters));
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * ZooKeeper 连接串，即 host[:port][,host[:port]...]
     */
    public String getConnectString() {
        // Returned unchanged. Any port or comma-separated host list must already be in the host
        // value.
        return host;
    }
}
