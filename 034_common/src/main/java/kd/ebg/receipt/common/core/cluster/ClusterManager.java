/*
 * Spring component that connects this node to ZooKeeper and hands out distributed semaphores. The
 * constructor reads the configUrl system property, splits it with getUrlParameters into host, user
 * and password, builds a URL and a CuratorZookeeperClient, then takes its CuratorFramework. Any
 * exception there is only logged, so the bean still starts and later calls can fail on a null
 * client or framework. getSemaphore caches one InterProcessSemaphoreV2 per key under /receipt, and
 * the remaining methods delegate straight to the client.
 */
package kd.ebg.receipt.common.core.cluster;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.springframework.stereotype.Component;

@Component
public class ClusterManager {

    EBGLogger logger = EBGLogger.getInstance().getLogger(ClusterManager.class);

    /**
     * zk的seamphore路径
     */
    private final static String SEMAPHORE_NODE = "/receipt";

    /**
     * Assigned only in the constructor. It stays null if building the URL or client throws, and
     * then every delegating method below throws NullPointerException.
     */
    private CuratorZookeeperClient zookeeperClient;

    private CuratorFramework curatorFramework;

    /**
     * 缓存已有的信号量
     */
    private ConcurrentMap<String, InterProcessSemaphoreV2> semaphoreCache = Maps.newConcurrentMap();


    public ClusterManager() {
        try {
            if (zookeeperClient == null) {
                logger.info("重新初始化zookeeperClient");
                String host = System.getProperty("configUrl");
                // 只记录地址部分，参数中含有密码
                logger.info("配置项{} = {}", "configUrl", host == null ? null : host.split("[?]")[0]);
                Map<String, String> parameterMap = getUrlParameters(host);
                host = parameterMap.get("hostUrl");
                String user = parameterMap.get("user");
                String cipher = parameterMap.get("password");
                logger.info("当前ZK连接信息：{}_{}_{}",host,user,"******");
                URL url = new URL(user, cipher, host, "ebgservice", null);
                logger.info("zkClient url = {}", url.getConnectString());
                zookeeperClient = new CuratorZookeeperClient(url);
            }

            curatorFramework = zookeeperClient.getCuratorFramework();

            if (curatorFramework == null) {
                logger.error("curatorFramework 为空");
            }

        } catch (Exception e) {
            logger.error("实例化ClusterManager出现异常：" + e);
        }
    }

    /**
     * Builds a new semaphore on every call but keeps only the first one per key via putIfAbsent,
     * so concurrent callers share one instance and a later maxSize for the same key is ignored. An
     * empty key caches nothing and yields null; a null key makes the ConcurrentHashMap lookup
     * throw NullPointerException.
     */
    public InterProcessSemaphoreV2 getSemaphore(String nodeKey, int maxSize) {
        if (!Strings.isNullOrEmpty(nodeKey)) {
            InterProcessSemaphoreV2 semaphore = new InterProcessSemaphoreV2(curatorFramework, SEMAPHORE_NODE + "/" + nodeKey, maxSize);
            semaphoreCache.putIfAbsent(nodeKey, semaphore);
        }

        return semaphoreCache.get(nodeKey);
    }

    public boolean isConnection(){
        return zookeeperClient.isConnected();
    }

    public void close(){
        zookeeperClient.close();
    }

    public boolean checkNodeExist(String path){
        return zookeeperClient.checkNodeExist(path);
    }

    public void createEphemeral(String path, String data){
        zookeeperClient.create(path, data, true);
    }

    /**
     * Returns an empty map for null or empty input. Otherwise the part before '?' becomes hostUrl,
     * cut after its last digit, and each key=value pair after '?' is added. Pairs without a value
     * are skipped, a value containing another '=' keeps only its first segment, and a later
     * duplicate key, even one named hostUrl, overwrites the earlier one.
     */
    private Map<String, String> getUrlParameters(String url) {
        Map<String, String> parameterMap = Maps.newHashMapWithExpectedSize(16);

        if (EBGStringUtils.isNotEmpty(url)) {
            String[] arrSplit = url.split("[?]");
            String hostUrl = arrSplit[0];
            Pattern pattern = Pattern.compile("[0-9]*");
            // 去掉地址末尾的非数字字符（端口号之后的部分）
            for (int i = hostUrl.length(); i > 0; i--) {
                StringBuilder sb = new StringBuilder();
                sb.append(hostUrl.charAt(i - 1));
                Matcher isNum = pattern.matcher(sb.toString());
                if (isNum.matches()) {
                    hostUrl = hostUrl.substring(0, i);
                    break;
                }
            }
            parameterMap.put("hostUrl", hostUrl);

            if (arrSplit.length > 1) {
                if (arrSplit[1] != null) {
                    String[] paramSplit = arrSplit[1].split("[&]");
                    for (int i = 0; i < paramSplit.length; i++) {
                        String param = paramSplit[i];
                        String[] parameters = param.split("[=]");
                        if (parameters.length > 1)
                            parameterMap.put(parameters[0], parameters[1]);
                    }
                }
            }

            return parameterMap;
        }

        return parameterMap;
    }

}
