/*
 * Obtains the bank session token for the current customer and bank login, sharing it across nodes
 * through a cache and a distributed lock. getToken returns a cached token when present. Otherwise
 * the caller that wins the lock logs in through doBiz, whose pack and parse build the login
 * request and cache the parsed token for 600 seconds. Callers that lose the lock poll the cache
 * until it is filled or the wait runs out.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.login;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class LoginImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private EBGLogger log = EBGLogger.getInstance().getLogger(LoginImpl.class);
    private static final int timeout = 600;

    public LoginImpl() {
    }

    public String getToken() throws EBServiceException {
        String key = this.getCacheKey();
        String cache_token = CosmicCache.get(key);
        // In a test environment the fixed value testToken is returned before any lock or login,
        // even when the cache holds a token.
        boolean unitTest = FileCommonUtils.isTestEnv();
        if (unitTest) {
            return "testToken";
        } else {
            if (StringUtils.isEmpty(cache_token)) {
                // The lock is named with the same key as the cache entry, so it covers one
                // customer and bank login.
                DLock lock = DLock.create(key, ResManager.loadKDString("恒丰银行获取登录token分布式锁", "LoginImpl_0", "ebg-receipt-banks-hfb-dc", new Object[0]));
                try {
                    if (!lock.tryLock()) {
                        // 未获得锁时轮询缓存，等待其他节点登录
                        long time = 180000L;
                        // Polls every 700 ms while time stays non-negative: starting at 180000,
                        // that is up to 258 cache reads, about three minutes, before giving up.
                        while (time >= 0L) {
                            cache_token = CosmicCache.get(key);
                            if (StringUtils.isNotEmpty(cache_token)) {
                                break;
                            }

                            time -= 700L;
                            Thread.sleep(700L);
                        }

                        // time is below zero only when the loop ran out without a token. This
                        // throw sits inside the try, so the caller receives it wrapped by the
                        // catch below as the general token error.
                        if (time < 0L) {
                            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取恒丰银行token为空，请重新发起请求", "LoginImpl_1", "ebg-receipt-banks-hfb-dc", new Object[0]));
                        }
                    } else {
                        // The cache is read again after taking the lock, because another node may
                        // have logged in between the first read and the lock.
                        cache_token = CosmicCache.get(key);
                        if (StringUtils.isEmpty(cache_token)) {
                            // login also fills the cache, since parse stores the token.
                            cache_token = this.login();
                        }
                    }
                } catch (Exception e) {
                    this.log.error("获取恒丰银行token出现异常", e);
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取恒丰银行token出现异常", "LoginImpl_2", "ebg-receipt-banks-hfb-dc", new Object[0]), e);
                } finally {
                    lock.unlock();
                }

                return cache_token;
            }
            return cache_token;
        }
    }

    public String getCacheKey() {
        String customID = EBContext.getContext().getCustomID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        // Example: customer c1 and bank login b2 give the key eb_c1_b2_token.
        return "eb_" + customID + "_" + bankLoginID + "_token";
    }

    private String login() throws EBServiceException {
        // An empty request is enough because pack builds the login message without reading the
        // request.
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().build();
        BankReceiptResponseEB receiptResponseEB = this.doBiz(bankReceiptRequest);
        return (String) receiptResponseEB.getData();
    }

    public String pack(BankReceiptRequest bankReceiptRequest) {
        LoginPacker loginPacker = new LoginPacker();
        String rqstStr = loginPacker.packLogin();
        this.log.info("恒丰银行登录接口请求报文：{}", rqstStr);
        return rqstStr;
    }

    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        this.log.info("恒丰银行登录接口响应报文：{}", responseStr);
        LoginParser loginParser = new LoginParser();
        String token = loginParser.parseLogin(responseStr);
        this.log.info("恒丰银行登录成功，已缓存token");
        // putIfAbsent keeps an entry that another node wrote first, while this call still returns
        // its own token; the 600 second expiry equals the timeout constant.
        CosmicCache.putIfAbsentWithExpire(this.getCacheKey(), token, 600, TimeUnit.SECONDS);
        return BankReceiptResponseEB.success(token);
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "CebankUserLogonOp";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("登录接口", "LoginImpl_3", "ebg-receipt-banks-hfb-dc", new Object[0]);
    }

    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setProtocol("http");
        EBContext.getContext().setCharsetName("GBK");
        // The opName in the query string matches getBizCode.
        factory.setUri("/HFYQService/APISessionReqServlet?opName=CebankUserLogonOp");
        factory.setHttpHeader("content-type", "text/xml; charset=GBK");
    }
}
