/*
 * Fetches a bank login token once per customer and bank login and shares it through the
 * distributed cache, so that concurrent callers reuse it instead of each logging in. doBiz reads
 * the cache first. On a miss it takes a distributed lock: the holder logs in, while other callers
 * poll the cache until the token appears. Subclasses supply the request body (pack), the token
 * extraction (parse), the connection path and the cache lifetime in seconds, and login wires these
 * together over one exchange connection.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.login;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.impl.AbstractImpl;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public abstract class AbstractLoginImpl extends AbstractImpl {

    EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractLoginImpl.class);

    public abstract String pack();

    public abstract String parse(String json);

    public abstract String getConnectionURI();

    public abstract int getTimeout();

    public String doBiz() {
        String key = getTokenKey();
        String cache_token = CosmicCache.get(key);
        if (StringUtils.isEmpty(cache_token)) {
            // 加锁，阻塞
            DLock lock = DLock.create(CosmicCache.appendAccountId(key), ResManager.loadKDString("前置机（签到）分布式锁", "AbstractLoginImpl_0", "ebg-receipt-banks-nbcb-dc"));
            try {
                // A caller that fails to get the lock polls the cache every 700 ms from a budget
                // of 180000 ms. That is 258 reads, about 180.6 s, before time drops to -600 and
                // the call fails. A token found earlier ends the loop with time still
                // non-negative, so no error is raised.
                if (!lock.tryLock()) {
                    long time = 120000 + 60000;
                    while (time >= 0) {
                        cache_token = CosmicCache.get(key);
                        if (cache_token != null) {
                            break;
                        }
                        time = time - 700;
                        Thread.sleep(700);
                    }
                    if (time < 0) {
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取银行token为空，请重新发起请求","AbstractLoginImpl_1", "ebg-receipt-banks-nbcb-dc"));
                    }
                } else {
                    // The cache is read again after locking because another holder may have stored
                    // the token between the first read and the lock; without this check a second
                    // login would run.
                    cache_token = CosmicCache.get(key);
                    if (cache_token == null) {
                        cache_token = login();
                        // 存缓存
                        CosmicCache.putIfAbsentWithExpire(key, cache_token, getTimeout(), TimeUnit.SECONDS);
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("获取银行token出现异常，%s", e.getMessage()));
                // Every failure, including the timeout raised above and any login error, is
                // rewrapped here as a service exception with the same message.
                throw EBExceiptionUtil.serviceException(e.getMessage(), e);
            } finally {
                lock.unlock();
            }
        }
        return cache_token;
    }

    /**
     * key的组成是银行id+企业id
     */
    private String getTokenKey() {
        String customID = EBContext.getContext().getCustomID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        // Example: customer C1 with bank login L1 gives eb_C1_L1_token, so tokens are kept apart
        // per customer and per login.
        return "eb_" + customID + "_" + bankLoginID + "_token";
    }

    private String login() {
        try {
            String rqstStr = pack();
            ConnectionFactory factory = getConnectionFactory();
            IConnection conn = factory.createExchangeConnection();
            logger.info("中国银行执行登录[url:" + conn.getUrl() + "]");
            // The connection is opened before its streams are requested. The whole request is
            // written before the response is read, and both streams close when the try block ends.
            openConnection(conn);
            try (
                    OutputStream outputStream = conn.getOutputStream();
                    InputStream inputStream = conn.getInputStream()
            ) {
                send(outputStream, rqstStr);
                String rspStr = recv(inputStream);
                return parse(rspStr);
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }

    public ConnectionFactory getConnectionFactory() {
        // Only a non-empty URI from the subclass overrides the URI the factory already has.
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        String uri = getConnectionURI();
        if (StringUtils.isNotEmpty(uri))
            factory.setUri(uri);
        return factory;
    }

    /**
     * 清理掉当前租户的token
     */
    public void clearToken() {
        // Only the shared cache entry is removed, so the next doBiz call for the same customer and
        // login will lock and log in again.
        String key = getTokenKey();
        CosmicCache.delete(key);
    }




}
