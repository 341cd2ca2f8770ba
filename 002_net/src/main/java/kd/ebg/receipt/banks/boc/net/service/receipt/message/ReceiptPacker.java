/*
 * Builds the b2e0500 request that asks the bank for the receipt file list of one account over a
 * date range. A session token is first read from CosmicCache under a key made of the custom ID and
 * the bank login ID. When that token is empty, a login runs under a distributed lock and the new
 * token is cached with an expiry. The XML is then built: the head fields come from the comm
 * config, and the body carries the date range, the account and an amount range. The result is
 * serialized in the configured charset, and every failure surfaces as ReceiptException.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;

import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccess;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccessManager;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.receipt.DistributedReceiptAccessManager;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom.Element;

public class ReceiptPacker {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPacker.class);
    /**
     * Expiry passed to putIfAbsentWithExpire for a newly fetched token.
     */
    private final static int timeout = 840;

    public String getRequstStr(String accNo, LocalDate startDate, LocalDate endDate, String bankLoginId) {
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class,
                bankLoginId);
        try {
            String customID = EBContext.getContext().getCustomID();
            // Example: custom ID c1 and login ID L1 give the key eb_c1_L1_token, so each customer
            // and login pair keeps its own token.
            String key = "eb_" + customID + "_" + bankLoginId + "_token";
            String token = CosmicCache.get(key);
            logger.info("中国银行-从redis获得的token-key:" + key);

            // The lock name includes the login ID, so concurrent requests for the same login
            // cannot run the login step at once; if no access object comes back, the cached token,
            // possibly empty, is used unchanged.
            FEPAccess access = SpringContextUtil.getBean(DistributedReceiptAccessManager.class)
                    .getAccess("BOC_NET_CUSTOM", "BOC_NET", bankLoginId + "_TOKEN");
            if (Objects.nonNull(access)) {
                try {
                    access.lock();
                    if (EBGStringUtils.isEmpty(token)) {
                        LoginAccess la = LoginAccessManager.searchLock();
                        try {
                            token = la.getToken();
                            // putIfAbsent keeps any value already stored under the key, but this
                            // request still sends the token it fetched itself.
                            CosmicCache.putIfAbsentWithExpire(key, token, timeout);
                        } finally {
                            try {
                                // The login handle is released whether or not getToken succeeded,
                                // and a failed release is swallowed so it cannot replace the
                                // outcome of the token fetch.
                                la.unavailableRelease();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new ReceiptException(e);
                } finally {
                    // The release is in finally, so the lock is freed even when the login fails.
                    access.release();
                }
            }

            // The head is built here instead of through createHead so that termid, custid and
            // cusopr carry the configured values, not empty strings.
            Element root = BocNetUtils.createRoot();

            Element head = JDomUtils.addChild(root, "head");

            JDomUtils.addChild(head, "termid", bocnetCommConfig.getTermid());
            JDomUtils.addChild(head, "trnid", Packer.getTrnid());
            JDomUtils.addChild(head, "custid", bocnetCommConfig.getCustid());
            JDomUtils.addChild(head, "cusopr", bocnetCommConfig.getCusopr());
            JDomUtils.addChild(head, "trncod", "b2e0500"); //问询获取文件列表
            JDomUtils.addChild(head, "token", token);

            Element trans = JDomUtils.addChild(root, "trans");
            Element trn = JDomUtils.addChild(trans, "trn-b2e0500-rq");
            Element rq = JDomUtils.addChild(trn, "b2e0500-rq");

            JDomUtils.addChild(rq, "tratype", "A");
            Element amtscope = JDomUtils.addChild(rq, "amtscope");

            JDomUtils.addChild(amtscope, "minamt", "");
            // An empty minamt, and an empty maxamt for past start dates, leave the amount range
            // open; only a query starting today gets a maxamt, equal to 100000000000 plus the
            // current time read as a yyyyMMddHHmmss number.
            if (startDate.equals(LocalDate.now())) {
                String source_max = "100000000000"; //1后跟11个0，当天查询时加上当前时间作为最大金额
                BigDecimal max = new BigDecimal(source_max);
                String dateTimeStr = DateUtil.formatDate(new Date(), "yyyyMMddHHmmss");
                if (dateTimeStr.length() == 16) {
                    dateTimeStr = dateTimeStr.substring(8, 14);
                }
                BigDecimal ram = new BigDecimal(dateTimeStr);
                JDomUtils.addChild(amtscope, "maxamt", max.add(ram).toString());
            } else {
                JDomUtils.addChild(amtscope, "maxamt", "");
            }

            Element datescope = JDomUtils.addChild(rq, "datescope");

            // Both ends of the range are formatted as eight-digit yyyyMMdd strings.
            JDomUtils.addChild(datescope, "from", startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            JDomUtils.addChild(datescope, "to", endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));

            Element domaccount = JDomUtils.addChild(rq, "domaccount");

            JDomUtils.addChild(domaccount, "transact", "");
            JDomUtils.addChild(domaccount, "transname", "");

            // insid takes its value from a second call to Packer.getTrnid(), separate from the one
            // used for the head trnid.
            JDomUtils.addChild(rq, "insid", Packer.getTrnid());

            Element multidata = JDomUtils.addChild(rq, "multidata");

            Element confirmdata = JDomUtils.addChild(multidata, "confirmdata");

            // Only the account number is filled in confirmdata; ibknum is sent empty.
            JDomUtils.addChild(confirmdata, "actacn", accNo);
            JDomUtils.addChild(confirmdata, "ibknum", "");


            return JDomUtils.root2String(root, bocnetCommConfig.getCharset());
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
    }
}
