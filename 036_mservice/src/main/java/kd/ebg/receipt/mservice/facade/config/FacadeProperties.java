/*
 * Holds settings that Spring Boot binds through the setters from properties under the facade
 * prefix, including a nested cluster block read from facade.cluster keys. Other code reaches the
 * bound bean through the static getInstance lookup rather than by injection.
 */
package kd.ebg.receipt.mservice.facade.config;

import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "facade")
@Component
public class FacadeProperties {

    /**
     * Works only once the Spring context is running and this component is registered in it.
     */
    public static FacadeProperties getInstance(){
        return SpringContextUtil.getBean(FacadeProperties.class);
    }

    /**
     * Flags left unset in the configuration stay false, and timeLimit stays 0.
     */
    private boolean ca;
    private boolean tokenAuth;
    private long timeLimit;
    private boolean timeLimitCheck;
    /**
     * Unlike the other numbers, this has a non-zero default of 2000 that holds when no matching
     * property is set.
     */
    private long timeTolerate = 2000L;
    /**
     * Both IDs default to 0 when not configured.
     */
    private int workerID = 0;
    private int dataCenterID = 0;
    /**
     * Stays null when no cluster keys are configured, so callers of getCluster must handle null.
     */
    private Cluster cluster;

    public boolean isCa() {
        return ca;
    }

    public void setCa(boolean ca) {
        this.ca = ca;
    }

    public boolean isTokenAuth() {
        return tokenAuth;
    }

    public void setTokenAuth(boolean tokenAuth) {
        this.tokenAuth = tokenAuth;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isTimeLimitCheck() {
        return timeLimitCheck;
    }

    public void setTimeLimitCheck(boolean timeLimitCheck) {
        this.timeLimitCheck = timeLimitCheck;
    }

    public long getTimeTolerate() {
        return timeTolerate;
    }

    public void setTimeTolerate(long timeTolerate) {
        this.timeTolerate = timeTolerate;
    }

    public int getWorkerID() {
        return workerID;
    }

    public void setWorkerID(int workerID) {
        this.workerID = workerID;
    }

    public int getDataCenterID() {
        return dataCenterID;
    }

    public void setDataCenterID(int dataCenterID) {
        this.dataCenterID = dataCenterID;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    /**
     * Bound from the host, port and resource keys under facade.cluster; port stays 0 when absent.
     */
    public static class Cluster {
        private String host;
        private int port;
        private String resource;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getResource() {
            return resource;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }
    }
}
