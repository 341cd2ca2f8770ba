/*
 * Holds service settings that Spring Boot binds from configuration keys under the ebservice
 * prefix, with the field initialisers as defaults when a key is absent. The bean is a component
 * marked for JMX export, where each @ManagedOperation getter or setter can read or change the live
 * value while the service runs. Static code reaches the bean through getInstance. Nested Fabric,
 * Cluster and DubboProp classes group related sub-settings; fabric starts as an empty object while
 * dubbo starts null.
 */
package kd.ebg.receipt.common.core.properties;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.common.utils.StrUtil;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "ebservice")
@Component
@ManagedResource
public class EBServiceProperties {

    /**
     * Static access for code that is not injected: it asks SpringContextUtil for the bean of this
     * type instead of constructing a new object that would hold only the defaults.
     */
    public static EBServiceProperties getInstance(){
        return SpringContextUtil.getBean(EBServiceProperties.class);
    }

    /**
     * Defaults to 0, as does dataCenterID. Neither value is range-checked here, so any int from
     * configuration or the setter is stored as given.
     */
    private int workerID = 0;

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

    private int dataCenterID = 0;

    //明细同步天数
    private int detailSyncDays = 3;

    //        监控周期 默认值0
    private int monitorPeriod;

    private String monitorKey = "eb_application.metrics";

    /**
     * Relative default path, paired with handlerConfigFileCharset below. Neither has a JMX
     * operation, so they change only through configuration or a direct setter call.
     */
    private String handlerConfigFile = "./config/handlerReceipt.json";

    private String handlerConfigFileCharset = "UTF-8";

    /**
     * The defaults are 100 for eventMaxSize and 2 for eventThreadSize. They are plain values with
     * no check that either is positive.
     */
    private int eventMaxSize = 100;

    private int eventThreadSize = 2;


    /**
     * The switches ca, tokenAuth, paySign and timeLimitCheck default to false, and timeLimit
     * defaults to 0, until configuration or JMX sets them.
     */
    private boolean ca;

    private boolean tokenAuth;

    private boolean paySign;

    private long timeLimit;

    private boolean timeLimitCheck;

    /**
     * Defaults to 2000. Unlike timeLimit it starts non-zero, and JMX can adjust it at runtime.
     */
    private long timeTolerate = 2000L;

    // dubbo
    private DubboProp dubbo;
    // 联盟链
    private Fabric fabric = new Fabric();

    /**
     * Expiry defaults in one block: auth 1201, detail 30, paging 1800, sync period 300, lock wait
     * 90, public key 300, and 10 each for bank and ISO currency. No unit is recorded in this
     * class, so a new value must use whatever unit the existing ones use.
     */
    private long authExpire = 1201L;

    private long detailExpire = 30L;

    private long detailPagingExpire = 1800L;

    private long detailSyncPeriodExpire = 300L;

    private long detailWaittingLock = 90L;

    private long publicKeyExpire = 300L;

    private long bankCurrencyExpire = 10L;

    private long isoCurrencyExpire = 10L;

    private Cluster cluster;

    @ManagedOperation
    public long getDetailWaittingLock() {
        return detailWaittingLock;
    }

    /**
     * Takes a boxed Long while the field is a primitive long, so passing null unboxes and throws
     * NullPointerException and leaves the old value.
     */
    @ManagedOperation
    public void setDetailWaittingLock(Long detailWaittingLock) {
        this.detailWaittingLock = detailWaittingLock;
    }

    @ManagedOperation
    public boolean getPaySign() {
        return paySign;
    }

    @ManagedOperation
    public void setPaySign(boolean paySign) {
        this.paySign = paySign;
    }

    /**
     * Groups the fabric settings; every field starts null or false until bound. getFabric does not
     * return null unless setFabric(null) is called, because the outer field starts as a new
     * Fabric.
     */
    public static class Fabric {

        private boolean fabricSign;

        private String fabricBaseUrl;

        private String fabricAuthUrl;

        private String fabricPutUrl;

        private String fabricValidateUrl;
        // 登录用户名

        private String fabricLogin;
        // 登录密码

        private String fabricPass;

        public boolean isFabricSign() {
            return fabricSign;
        }

        public void setFabricSign(boolean fabricSign) {
            this.fabricSign = fabricSign;
        }

        public String getFabricBaseUrl() {
            return fabricBaseUrl;
        }

        public void setFabricBaseUrl(String fabricBaseUrl) {
            this.fabricBaseUrl = fabricBaseUrl;
        }

        public String getFabricAuthUrl() {
            return fabricAuthUrl;
        }

        public void setFabricAuthUrl(String fabricAuthUrl) {
            this.fabricAuthUrl = fabricAuthUrl;
        }

        public String getFabricPutUrl() {
            return fabricPutUrl;
        }

        public void setFabricPutUrl(String fabricPutUrl) {
            this.fabricPutUrl = fabricPutUrl;
        }

        public String getFabricValidateUrl() {
            return fabricValidateUrl;
        }

        public void setFabricValidateUrl(String fabricValidateUrl) {
            this.fabricValidateUrl = fabricValidateUrl;
        }

        public String getFabricLogin() {
            return fabricLogin;
        }

        public void setFabricLogin(String fabricLogin) {
            this.fabricLogin = fabricLogin;
        }

        public String getFabricPass() {
            return fabricPass;
        }

        public void setFabricPass(String fabricPass) {
            this.fabricPass = fabricPass;
        }
    }

    /**
     * Plain holder for host, port and resource; port defaults to 0, and host and resource default
     * to null.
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

    /**
     * Holds group and version strings, both null until configuration sets them. The outer dubbo
     * field is itself null by default, so callers of getDubbo check it for null before reading
     * these.
     */
    public static class DubboProp {
        private String group;
        private String version;

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    @ManagedOperation
    public boolean getCa() {
        return ca;
    }

    @ManagedOperation
    public void setCa(boolean ca) {
        this.ca = ca;
    }

    /**
     * Defaults to 3 and can be changed over JMX. No lower bound is enforced, so 0 or a negative
     * count is stored as given.
     */
    @ManagedOperation
    public int getDetailSyncDays() {
        return detailSyncDays;
    }

    @ManagedOperation
    public void setDetailSyncDays(int detailSyncDays) {
        this.detailSyncDays = detailSyncDays;
    }

    @ManagedOperation
    public int getMonitorPeriod() {
        return monitorPeriod;
    }

    @ManagedOperation
    public void setMonitorPeriod(int monitorPeriod) {
        this.monitorPeriod = monitorPeriod;
    }

    @ManagedOperation
    public String getMonitorKey() {
        return monitorKey;
    }

    @ManagedOperation
    public void setMonitorKey(String monitorKey) {
        this.monitorKey = monitorKey;
    }

    public String getHandlerConfigFile() {
        return handlerConfigFile;
    }

    public void setHandlerConfigFile(String handlerConfigFile) {
        this.handlerConfigFile = handlerConfigFile;
    }

    public String getHandlerConfigFileCharset() {
        return handlerConfigFileCharset;
    }

    public void setHandlerConfigFileCharset(String handlerConfigFileCharset) {
        this.handlerConfigFileCharset = handlerConfigFileCharset;
    }

    public DubboProp getDubbo() {
        return dubbo;
    }

    public void setDubbo(DubboProp dubbo) {
        this.dubbo = dubbo;
    }

    public Fabric getFabric() {
        return fabric;
    }

    public void setFabric(Fabric fabric) {
        this.fabric = fabric;
    }

    public int getEventMaxSize() {
        return eventMaxSize;
    }

    public void setEventMaxSize(int eventMaxSize) {
        this.eventMaxSize = eventMaxSize;
    }

    public int getEventThreadSize() {
        return eventThreadSize;
    }

    public void setEventThreadSize(int eventThreadSize) {
        this.eventThreadSize = eventThreadSize;
    }

    public long getAuthExpire() {
        return authExpire;
    }

    public void setAuthExpire(long authExpire) {
        this.authExpire = authExpire;
    }

    @ManagedOperation
    public boolean getTokenAuth() {
        return tokenAuth;
    }

    @ManagedOperation
    public long getTimeLimit() {
        return timeLimit;
    }

    @ManagedOperation
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }


    @ManagedOperation
    public void setTokenAuth(boolean tokenAuth) {
        this.tokenAuth = tokenAuth;
    }

    @ManagedOperation
    public boolean isTimeLimitCheck() {
        return timeLimitCheck;
    }

    @ManagedOperation
    public void setTimeLimitCheck(boolean timeLimitCheck) {
        this.timeLimitCheck = timeLimitCheck;
    }

    /**
     * Returns the primitive field boxed as a Long, unlike the other expiry getters, while
     * setDetailExpire takes a primitive long.
     */
    @ManagedOperation
    public Long getDetailExpire() {
        return detailExpire;
    }

    @ManagedOperation
    public void setDetailExpire(long detailExpire) {
        this.detailExpire = detailExpire;
    }

    @ManagedOperation
    public long getDetailPagingExpire() {
        return detailPagingExpire;
    }

    @ManagedOperation
    public void setDetailPagingExpire(long detailPagingExpire) {
        this.detailPagingExpire = detailPagingExpire;
    }

    @ManagedOperation
    public long getPublicKeyExpire() {
        return publicKeyExpire;
    }

    @ManagedOperation
    public void setPublicKeyExpire(long publicKeyExpire) {
        this.publicKeyExpire = publicKeyExpire;
    }

    @ManagedOperation
    public long getTimeTolerate() {
        return timeTolerate;
    }

    @ManagedOperation
    public void setTimeTolerate(long timeTolerate) {
        this.timeTolerate = timeTolerate;
    }

    @ManagedOperation
    public long getBankCurrencyExpire() {
        return bankCurrencyExpire;
    }

    @ManagedOperation
    public void setBankCurrencyExpire(long bankCurrencyExpire) {
        this.bankCurrencyExpire = bankCurrencyExpire;
    }

    @ManagedOperation
    public long getIsoCurrencyExpire() {
        return isoCurrencyExpire;
    }

    @ManagedOperation
    public void setIsoCurrencyExpire(long isoCurrencyExpire) {
        this.isoCurrencyExpire = isoCurrencyExpire;
    }

    /**
     * This class has no matching setter, so JMX callers can read this value but cannot change it.
     */
    @ManagedOperation
    public long getDetailSyncPeriodExpire() {
        return detailSyncPeriodExpire;
    }

    @ManagedOperation
    public void installHandler(String key) {
        if (StrUtil.isNotBlank(key)) {
            JSONObject params = new JSONObject();
            params.put("key", key);
        }
    }

    @ManagedOperation
    public void uninstallHandler(String key) {
        if (StrUtil.isNotBlank(key)) {
            JSONObject params = new JSONObject();
            params.put("key", key);
        }
    }

}
