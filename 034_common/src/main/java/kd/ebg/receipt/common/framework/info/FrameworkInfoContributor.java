/*
 * Fills a caller-supplied Info.Builder with operations details: the application name, the
 * framework version, this node's ID and one ordered map per loaded bank version. It keeps no state
 * of its own, so it can be called more than once; the caller builds the Info afterwards.
 */
package kd.ebg.receipt.common.framework.info;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.common.core.cluster.SingleNodeIDGetter;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.springframework.stereotype.Component;

/**
 * 框架运维信息：应用名、框架版本、节点和已加载的银行插件
 */
@Component
public class FrameworkInfoContributor {

    private final BankBundleManager bankBundleManager;

    private final SingleNodeIDGetter nodeIDGetter;

    /**
     * Either dependency may be null; contribute then reports a null node ID or an empty bank list
     * instead of failing.
     */
    public FrameworkInfoContributor(BankBundleManager bankBundleManager, SingleNodeIDGetter nodeIDGetter) {
        this.bankBundleManager = bankBundleManager;
        this.nodeIDGetter = nodeIDGetter;
    }

    public void contribute(Info.Builder builder) {
        builder.withDetail("appName", EBGLogger.APP_NAME);
        // getImplementationVersion reads Implementation-Version from the manifest of the jar
        // holding this package, and yields null when the classes run unpacked or without that
        // entry.
        builder.withDetail("frameworkVersion", FrameworkInfoContributor.class.getPackage().getImplementationVersion());
        builder.withDetail("nodeId", nodeIDGetter == null ? null : nodeIDGetter.nodeID());
        // The list is added even when empty, so bankVersions is present in every result.
        List<Map<String, Object>> bankVersions = new ArrayList<>(64);
        if (bankBundleManager != null) {
            for (BankVersionMetaInfo versionInfo : bankBundleManager.getAllBankVersionInfo()) {
                // LinkedHashMap keeps the five keys in insertion order in the rendered output.
                Map<String, Object> bankVersion = new LinkedHashMap<>(8);
                bankVersion.put("bankVersionID", versionInfo.getBankVersionID());
                bankVersion.put("bankVersionName", versionInfo.getBankVersionName());
                bankVersion.put("bankName", versionInfo.getBankName());
                bankVersion.put("concurrentCount", versionInfo.getConcurrentCount());
                bankVersion.put("isSupportReconciliation", versionInfo.isSupportReconciliation());
                bankVersions.add(bankVersion);
            }
        }
        builder.withDetail("bankVersions", bankVersions);
    }
}
