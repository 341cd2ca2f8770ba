/*
 * Caches one DistributedFepAccess per tenant and bank login, creating it on first request.
 * getAccess reads the tenant from RequestContext and checks the two-level map without locking. It
 * enters the synchronized ensureExist only when the tenant or the login is missing, and
 * ensureExist sizes the semaphore from the bank version's concurrent count. Later calls for the
 * same tenant and login reuse the cached access, whatever customerId or bankVersionId they pass.
 */
package kd.ebg.receipt.common.framework.lock;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;

import org.springframework.stereotype.Component;

@Component
public class DistributedAccessManager implements AccessManager {

    /**
     * Maps a tenant account id to a map from bank login id to access; this class adds entries but
     * never removes them.
     */
    private ConcurrentMap<String, Map<String, FEPAccess>> fepAccessConcurrentMap;

    private final BankBundleManager bankBundleManager;

    public DistributedAccessManager(BankBundleManager bankBundleManager) {
        this.fepAccessConcurrentMap = new ConcurrentHashMap<>();
        this.bankBundleManager = bankBundleManager;
    }

    /**
     * Synchronized on this manager so two threads missing the same login cannot both build an
     * access; when bankVersionId has no version info it throws a pre-check exception and caches
     * nothing, so a later call tries again.
     */
    private synchronized void ensureExist(String customerId, String bankVersionId, String bankLoginId) {
        String tenantId = RequestContext.get().getAccountId();

        Map<String, FEPAccess> loginIdAccessMap = fepAccessConcurrentMap.getOrDefault(tenantId, new ConcurrentHashMap<>(16));
        // putIfAbsent returns the previous map, or null when this call inserted one, so the null
        // case re-reads the stored map.
        loginIdAccessMap = fepAccessConcurrentMap.putIfAbsent(tenantId, loginIdAccessMap);
        if(loginIdAccessMap == null){
            loginIdAccessMap = fepAccessConcurrentMap.getOrDefault(tenantId, new ConcurrentHashMap<>(16));
        }
        if (!loginIdAccessMap.containsKey(bankLoginId)) {
            BankVersionMetaInfo versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
            if (!Objects.nonNull(versionInfo)) {
                throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("根据bankVersionId:%s未找到实现",
                        "DistributedAccessManager_2",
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
            // Example: customer C1, tenant T1, version V1 and login L1 give the semaphore key
            // C1/T1/V1/L1.
            String nodeKey = stringBuilder.toString();
            FEPAccess access = new DistributedFepAccess(nodeKey, concurrentCount);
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
        return this.fepAccessConcurrentMap.get(tenantId).get(bankLoginId);
    }
}
