/*
 * Applies the same per-tenant, per-login caching as DistributedAccessManager, but keeps its own
 * map and builds DistributedReceiptFepAccess instances. getAccess reads the tenant from
 * RequestContext, checks the map without locking, and falls back to the synchronized ensureExist
 * to build a missing entry. Each entry's lease limit comes from the bank version's concurrent
 * count and is capped at 1 for two named versions. A cached entry is reused for the same tenant
 * and login, regardless of the customerId or bankVersionId passed later.
 */
package kd.ebg.receipt.common.framework.lock.receipt;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.lock.AccessManager;
import kd.ebg.receipt.common.framework.lock.FEPAccess;

import org.springframework.stereotype.Component;

@Component
public class DistributedReceiptAccessManager implements AccessManager {

    private ConcurrentMap<String, Map<String, FEPAccess>> fepAccessConcurrentMap;

    private final BankBundleManager bankBundleManager;

    public DistributedReceiptAccessManager(BankBundleManager bankBundleManager) {
        this.fepAccessConcurrentMap = new ConcurrentHashMap<>();
        this.bankBundleManager = bankBundleManager;
    }

    /**
     * Synchronized on this manager so that concurrent misses build only one access; an unknown
     * bankVersionId throws before anything is cached, so a later call tries again.
     */
    private synchronized void ensureExist(String customerId, String bankVersionId, String bankLoginId) {
        String tenantId = RequestContext.get().getAccountId();

        Map<String, FEPAccess> loginIdAccessMap = fepAccessConcurrentMap.getOrDefault(tenantId, new ConcurrentHashMap<>(16));
        // putIfAbsent yields null when it inserted the new map, hence the re-read below.
        loginIdAccessMap = fepAccessConcurrentMap.putIfAbsent(tenantId, loginIdAccessMap);
        if(loginIdAccessMap == null){
            loginIdAccessMap = fepAccessConcurrentMap.getOrDefault(tenantId, new ConcurrentHashMap<>(16));
        }
        if (!loginIdAccessMap.containsKey(bankLoginId)) {
            BankVersionMetaInfo versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
            if (!Objects.nonNull(versionInfo)) {
                throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("根据bankVersionId:%s 未找到实现",
                        "DistributedReceiptAccessManager_2",
                        "ebg-receipt-common",
                        new Object[0]),
                        bankVersionId));
            }
            int concurrentCount = versionInfo.getConcurrentCount();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(customerId).append("/");
            stringBuilder.append(tenantId).append("/");
            stringBuilder.append(bankVersionId).append("/");
            stringBuilder.append(bankLoginId);
            // Example: customer C1, tenant T1, version BOC_NET and login L1 give the key
            // C1/T1/BOC_NET/L1 with a limit of 1.
            String nodeKey = stringBuilder.toString();
            // BOC_NET 和 CCB_CCIP 只允许一个并发
            if (bankVersionId.equalsIgnoreCase("BOC_NET") || bankVersionId.equalsIgnoreCase("CCB_CCIP")) {
                concurrentCount = 1;
            }
            FEPAccess access = new DistributedReceiptFepAccess(nodeKey, concurrentCount);
            loginIdAccessMap.put(bankLoginId, access);
        }
    }

    @Override
    public FEPAccess getAccess(String customerId, String bankVersionId, String bankLoginId) {
        String tenantId = RequestContext.get().getAccountId();
        if (this.fepAccessConcurrentMap.containsKey(tenantId)) {
            if (!this.fepAccessConcurrentMap.get(tenantId).containsKey(bankLoginId)) {
                ensureExist(customerId, bankVersionId, bankLoginId);
            }
        } else {
            ensureExist(customerId, bankVersionId, bankLoginId);
        }
        // Both map levels exist here, because ensureExist either filled them or threw.
        return this.fepAccessConcurrentMap.get(tenantId).get(bankLoginId);
    }
}
