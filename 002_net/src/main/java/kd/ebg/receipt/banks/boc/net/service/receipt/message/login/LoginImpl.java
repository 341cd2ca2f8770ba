/*
 * Gets a bank sign-in token for the current customer and bank login, caching it so that concurrent
 * callers share one sign-in. getToken reads the cache first. On a miss, it takes a distributed
 * lock: the lock holder signs in through login() and stores the token for 15 minutes, while
 * callers that cannot get the lock poll the cache instead. setTokenInvalid removes the cached
 * token so that the next getToken signs in again.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.impl.AbstractImpl;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class LoginImpl extends AbstractImpl {

    private static EBGLogger log = EBGLogger.getInstance().getLogger(LoginImpl.class);
    private LoginPacker loginPacker = new LoginPacker();
    private LoginParser loginParser = new LoginParser();
    private String token;

    /**
     * Cache lifetime of the token in seconds: 15*60 = 900.
     */
    private final static int timeout = 15*60;

    public LoginImpl() {
    }

    public String getToken(){

        String key = getCacheKey();
        String cache_token = CosmicCache.get(key);

        // In a test environment, the cached value is discarded, so every call goes through the
        // lock and sign-in path.
        if (FileCommonUtils.isTestEnv()) {
            cache_token = "";
        }
        if (EBGStringUtils.isEmpty(cache_token)) {
            DLock lock = null;
            try {

                lock = DLock.create(CosmicCache.appendAccountId(key), ResManager.loadKDString("中行前置机（签到）分布式锁",
                        "LoginImpl_0", "ebg-receipt-banks-boc-net",
                        new Object[0]));
                // Callers that cannot get the lock wait for the holder to publish a token rather
                // than signing in themselves.
                if(!lock.tryLock()) {
                    //尝试3分钟
                    long time = 3*60*1000;
                    // The wait starts at 180000 ms and drops by 700 ms per pass. After 258 passes
                    // it reaches -600, ends the loop and triggers the exception below, about three
                    // minutes in all.
                    while (time>=0){
                        cache_token = CosmicCache.get(key);
                        if(cache_token!=null){
                            break;
                        }
                        time = time-700;
                        Thread.sleep(700);
                    }
                    // Time is below zero only when no token appeared; a break leaves it at zero or
                    // above.
                    if(time<0){
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取银行token为空，请重新发起请求",
                                "LoginImpl_1", "ebg-receipt-banks-boc-net",
                                new Object[0]));
                    }
                }else {

                    // Rechecks after getting the lock, because another node may have stored a
                    // token between the first read and acquiring the lock.
                    cache_token = CosmicCache.get(key);
                    if(cache_token == null){
                        login();//签到
                        CosmicCache.putIfAbsentWithExpire(key, token , timeout, TimeUnit.SECONDS);
                        cache_token = token;
                    }
                }

            }catch (Exception e){
                log.error(String.format("获取中行token出现异常,%s", e.getMessage()));
                throw EBExceiptionUtil.serviceException(e.getMessage(),e);
            }finally {
                // Runs whether or not tryLock succeeded, as long as the lock object was created.
                if (Objects.nonNull(lock))  //不等于null时释放锁
                    lock.close();
            }

        }


        return cache_token;
    }

    public void setTokenInvalid(){
        token = null;
        CosmicCache.delete(getCacheKey());

    }

    /**
     * Sends the packed sign-in request to the bank servlet and sets the token field from the
     * parsed reply. Any failure is rethrown as a service exception.
     */
    private void login() {
        try {
            String rqstStr = loginPacker.packLogin();

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            factory.setUri("/B2EC/E2BServlet");
            IConnection conn = factory.createExchangeConnection();

            log.info("中国银行执行登录[url:" + conn.getUrl() + "], 请求报文：\n" + rqstStr);
            openConnection(conn);
            try (OutputStream outputStream = conn.getOutputStream()) {
                send(outputStream, rqstStr);
                try (InputStream inputStream = conn.getInputStream()) {
                    String rspStr = recv(inputStream);
                    token = loginParser.parseLogin(rspStr);
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(),e);
        }
    }
    private String getCacheKey(){
        EBContext ebContext = EBContext.getContext();
        String customID= ebContext.getCustomID();
        String bankLoginID = ebContext.getBankLoginID();
        // For example, customer "C1" and login "L1" give "eb_C1_L1_token".
        return "eb_"+customID + "_" + bankLoginID+"_token";
    }
    @Override
    public boolean isSSLProxyConnection() {
        // Any configured proxy type makes the connection go through the SSL proxy.
        return EBContext.getContext().getProxyType() != null;
    }
}
