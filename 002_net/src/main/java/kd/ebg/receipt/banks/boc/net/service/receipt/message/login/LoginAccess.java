/*
 * Holds the token handling for one login key: getToken and checkTokenValid are synchronized on the
 * instance, so fetching and invalidating the token for the same key run one at a time against its
 * own LoginImpl, while unavailableRelease blocks the caller for the interval.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class LoginAccess {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(LoginAccess.class);
    /**
     * Pause length in milliseconds used by unavailableRelease; 5000 unless changed through
     * setInterval.
     */
    private long interval = 5000;
    private String key;
    private LoginImpl impl;
    private AtomicInteger currentCount = new AtomicInteger(0);
    private Semaphore semaphore;

    public LoginAccess(String key) {
        impl = new LoginImpl();
        this.key = key;
        log.info(key + ":" + interval + "(ms).");
    }


    public String getKey() {
        return key;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public synchronized String getToken() {
        String token =impl.getToken();
        return  token;
    }

    public  synchronized void checkTokenValid(String rspCode){
        // Only response codes B107 and 1033 mark the token invalid; any other code, null included,
        // leaves it as it is.
        if("B107".equals(rspCode) || "1033".equals(rspCode)){
            impl.setTokenInvalid();
        }
    }

    public void unavailableRelease() {
        sleepQuietly();
    }

    private void sleepQuietly() {
        try {
            log.info("开始 sleep 5秒");
            Thread.sleep(interval);
        } catch (Exception e) {
            ;
        }
    }

}
