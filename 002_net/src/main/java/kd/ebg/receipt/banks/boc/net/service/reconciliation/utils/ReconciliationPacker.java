/*
 * Builds the XML request strings for three bank reconciliation transactions: list query (b2e0358),
 * file download (b2e0359) and balance feedback (b2e0360). Each pack method first calls
 * createCommonRoot, which fetches a login token and writes the shared head. The pack method then
 * appends its own trans/trn/rq body and serializes the tree in the configured charset. getToken
 * reads the token from a cache keyed by getKey. On a cache miss it takes a distributed lock per
 * bank login, obtains a token through LoginAccessManager and caches it. Paging for b2e0358 depends
 * on the "pageKey" running parameter, which ReconciliationParse also reads.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.utils;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.BocNetUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Packer;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccess;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccessManager;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.receipt.DistributedReceiptAccessManager;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom.Element;

/**
 * @desc：BOC_NET_CUSTI对账报文编码
 */
public class ReconciliationPacker {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationPacker.class);

    /**
     * token过期时间
     */
    private static final int timeout = 14 * 60;

    /**
     * 对账列表查询
     *
     * @param yearMonth
     * @param bocnetCommConfig
     * @return
     */
    public String packB2e0358(String yearMonth, BOCNETCommConfig bocnetCommConfig) {
        // Building the head fetches the token, so a cache miss here can trigger a locked login
        // before any body element exists.
        Element root = createCommonRoot("b2e0358", bocnetCommConfig);
        // 业务节点
        Element trans = JDomUtils.addChild(root, "trans");
        Element trn = JDomUtils.addChild(trans, "trn-b2e0358-rq");
        Element rq = JDomUtils.addChild(trn, "b2e0358-rq");
        JDomUtils.addChild(rq, "checkmonth", yearMonth);
        JDomUtils.addChild(rq, "conagrno", bocnetCommConfig.getConagrNo());
        // 逾期标志
        if (Objects.equals(bocnetCommConfig.getIsDownloadOverdueReconciliation(), "false")) {
            // Only the exact string "false" adds overdueflag=1; null or any other value sends no
            // flag. parseB2e0358 applies the same "false" test to filter the returned rows.
            JDomUtils.addChild(rq, "overdueflag", "1");
        }
        // 分页标识
        String currentPage = RequestContextUtils.getRunningParam("pageKey");
        // 当前查询页 - 1 * 页大小（一页多少条） = 起始位置
        int startIndex = (Integer.parseInt(currentPage) - 1) * 35;
        // pageKey is 1-based. Page 1 gives begnum 0 and page 3 gives (3-1)*35 = 70. A missing or
        // non-numeric pageKey makes Integer.parseInt throw NumberFormatException.
        JDomUtils.addChild(rq, "begnum", Integer.toString(startIndex));
        // The page size of 35 must stay equal to the 35 that parseB2e0358 uses to detect the last
        // page.
        JDomUtils.addChild(rq, "recnum", "35");
        return JDomUtils.root2String(root, bocnetCommConfig.getCharset());
    }

    /**
     * 对账文件下载
     *
     * @param reconciliationNo
     * @param bocnetCommConfig
     * @return
     */
    public String packB2e0359(String reconciliationNo, BOCNETCommConfig bocnetCommConfig) {
        Element root = createCommonRoot("b2e0359", bocnetCommConfig);
        // 业务节点
        Element trans = JDomUtils.addChild(root, "trans");
        Element trn = JDomUtils.addChild(trans, "trn-b2e0359-rq");
        Element rq = JDomUtils.addChild(trn, "b2e0359-rq");
        // insid comes from a separate Packer.getTrnid() call from the one that filled the head's
        // trnid.
        JDomUtils.addChild(rq, "insid", Packer.getTrnid());
        JDomUtils.addChild(rq, "stmtnum", reconciliationNo);
        return JDomUtils.root2String(root, bocnetCommConfig.getCharset());
    }

    /**
     * 对账文件反馈
     * @return
     */
    public String packB2e0360(String reconciliationNo, boolean isSame, BOCNETCommConfig bocnetCommConfig, List<BalanceReconciliation> balanceReconciliations) {
        Element root = createCommonRoot("b2e0360", bocnetCommConfig);
        // 业务节点
        Element trans = JDomUtils.addChild(root, "trans");
        Element trn = JDomUtils.addChild(trans, "trn-b2e0360-rq");
        Element rq = JDomUtils.addChild(trn, "b2e0360-rq");
        JDomUtils.addChild(rq, "stmtnum", reconciliationNo);
        // isSame true is sent as "0" and false as "1".
        JDomUtils.addChild(rq, "isrestore", isSame ? "0" : "1");
        JDomUtils.addChild(rq, "insid", Packer.getTrnid());
        // Rows are written only when the balances differ and a list is given. An empty list still
        // produces an empty multidata element.
        if (!isSame && balanceReconciliations != null) {
            // multidata 最多50笔
            if (balanceReconciliations.size() > 50) {
                // The size check runs before any row is added, so a list of 51 entries fails with
                // nothing written.
                throw new ReceiptException(ResManager.loadKDString("余额反馈条数不能超过50笔","ReconciliationPacker_0", "ebg-receipt-banks-boc-net",new Object[0]));
            }
            Element multiDataEl = JDomUtils.addChild(rq, "multidata");
            balanceReconciliations.forEach(info -> {
                Element confirmDataEl = new Element("confirmdata");
                // 银行账号
                String accNo = info.getAccNo();
                String bokbal = info.getBokbal();
                // 流水号
                StringBuilder seqNo = new StringBuilder();
                // 两段16位数字序列+"00"
                seqNo.append(Sequence.gen16NumSequence()).append(Sequence.gen16NumSequence()).append("00");
                // The result is two 16-digit sequences plus "00", 34 characters in all. A new
                // value is generated per row, and info.getVchnum() is ignored.
                String vchnum = seqNo.toString();
                // amount
                String amount = info.getAmount();
                String opreason = info.getOpreason();
                JDomUtils.addChild(confirmDataEl, "actacn", accNo);
                JDomUtils.addChild(confirmDataEl, "bokbal", bokbal);
                JDomUtils.addChild(confirmDataEl, "vchnum", vchnum);
                JDomUtils.addChild(confirmDataEl, "amount", amount);
                // moddate is the server's current date at the moment of packing, not a date taken
                // from the entry.
                JDomUtils.addChild(confirmDataEl, "moddate", LocalDateUtil.formatDate(LocalDate.now()));
                JDomUtils.addChild(confirmDataEl, "opreason", opreason);
                JDomUtils.addChild(multiDataEl, confirmDataEl);
            });

        }
        return JDomUtils.root2String(root, bocnetCommConfig.getCharset());
    }


    /**
     * 获取token
     *
     * @return
     */
    public String getToken() {
        // The key and bankLoginId both come from the current EBContext, so this must run with that
        // context set.
        String key = getKey();
        String bankLoginId = EBContext.getContext().getBankLoginID();
        String token = CosmicCache.get(key);
        // Only the key is logged; the token value is masked or shown as "empty".
        logger.info("中国银行-从redis获得的token-key:" + key + "-value：" + (EBGStringUtils.isEmpty(token) ? "empty" : "******"));
        if (EBGStringUtils.isEmpty(token)) {
            // The lock is scoped to this bank login, so concurrent requests for the same login
            // wait rather than each logging in.
            FEPAccess access = SpringContextUtil.getBean(DistributedReceiptAccessManager.class).getAccess("BOC_NET_CUSTOM",
                    "BOC_NET", bankLoginId + "_TOKEN");
            if (Objects.isNull(access)) {
                // With no access object the method returns the empty cached value without logging
                // in, and createCommonRoot then writes that value into the head.
                return token;
            }
            try {
                access.lock();
                LoginAccess la = LoginAccessManager.searchLock();
                try {
                    token = la.getToken();
                    // The token is cached for timeout = 14*60 = 840 units of the cache's expiry,
                    // and only if no entry already exists for the key.
                    CosmicCache.putIfAbsentWithExpire(key, token,
                            timeout);
                } finally {
                    // The login access is released even when la.getToken() throws.
                    la.unavailableRelease();
                }
            } catch (Exception e) {
                // Any failure, including from lock() or searchLock(), is rethrown as
                // ReceiptException carrying the original message.
                throw new ReceiptException(String.format(ResManager.loadKDString("获取中行登录token失败：%s","ReconciliationPacker_1", "ebg-receipt-banks-boc-net",new Object[0]), e.getMessage()), e);
            } finally {
                // The distributed lock is released on every path once access is non-null,
                // including failures.
                access.release();
            }
        }
        return token;
    }


    /**
     * 获取缓存key
     *
     * @return
     */
    public String getKey() {
        String customID = EBContext.getContext().getCustomID();
        String bankLoginId = EBContext.getContext().getBankLoginID();
        // With customID "c1" and bankLoginId "L1" the key is "eb_c1_L1_token", so tokens are
        // separated per customer and per login.
        String key = "eb_" + customID + "_" + bankLoginId + "_token";
        return key;
    }

    /**
     * 创建通用请求头
     *
     * @param transCode
     * @param bocnetCommConfig
     * @return
     */
    public Element createCommonRoot(String transCode, BOCNETCommConfig bocnetCommConfig) {
        // Every call goes through getToken, so each packed request carries whatever token the
        // cache or a fresh login supplies at that moment.
        String token = getToken();
        Element root = BocNetUtils.createRoot();
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "termid", bocnetCommConfig.getTermid());
        JDomUtils.addChild(head, "trnid", Packer.getTrnid());
        JDomUtils.addChild(head, "custid", bocnetCommConfig.getCustid());
        JDomUtils.addChild(head, "cusopr", bocnetCommConfig.getCusopr());
        // 交易代码
        JDomUtils.addChild(head, "trncod", transCode);
        JDomUtils.addChild(head, "token", token);
        return root;
    }
}
