/*
 * Builds the node id once at construction as the local host string plus ':' plus the web port, for
 * example host:8080 when JETTY_WEB_PORT is unset or empty. Because the field is volatile, a later
 * initNodeId call is seen by all threads.
 */
package kd.ebg.receipt.common.core.cluster;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.utils.NetUtil;

import org.springframework.stereotype.Component;

@Component
public class SingleNodeIDGetter implements NodeIDGetter {
    private volatile String nodeId;

    public SingleNodeIDGetter() {
        initNodeId();
    }

    public final void initNodeId(){
        this.nodeId = NetUtil.getLocalhostStr() + ":" + getLocalPort();
    }

    public String getLocalPort(){
        String port = System.getProperty("JETTY_WEB_PORT");
        if(EBGStringUtils.isEmpty(port)){
            port = "8080";
        }

        return port;
    }

    @Override
    public String nodeID() {
        return nodeId;
    }
}
