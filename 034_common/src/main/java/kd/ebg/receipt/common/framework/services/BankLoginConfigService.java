/*
 * Reads and writes per-login bank configuration entries held by BankLoginConfigRepository, and
 * computes the next version number for a bank login. Single entries are read or upserted by
 * composite key. The update method replaces the whole set for a login and customer inside its own
 * transaction, building rows through buildDynamicObjectList. The today-receipt check and the
 * key-value-name listing read raw DynamicObject rows rather than model objects.
 */
package kd.ebg.receipt.common.framework.services;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.entity.biz.BankLoginConfigKVN;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.model.BankLoginConfig;
import kd.ebg.receipt.common.model.BankLoginConfigKey;
import kd.ebg.receipt.common.model.repository.BankLoginConfigRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BankLoginConfigService {

    private static Logger logger = LoggerFactory.getLogger(BankLoginConfigService.class);

    private BankLoginConfigRepository configRepository;

    public BankLoginConfigService(BankLoginConfigRepository configRepository) {
        this.configRepository = configRepository;
    }

    public static BankLoginConfigService getInstance() {
        return SpringContextUtil.getBean(BankLoginConfigService.class);
    }


    /**
     * Rejects a null key with NullPointerException. Returns null both when no record exists and
     * when the record holds a null value.
     */
    public String getBankLoginConfigValue(BankLoginConfigKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("传入的主键不能为 null",
                "BankLoginConfigService_0", "ebg-receipt-common", new Object[0]));
        return Optional.ofNullable(configRepository.findById(key)).map(BankLoginConfig::getBankConfigValue).orElse(null);
    }

    /**
     * Applies the same null-key check; an absent record gives null.
     */
    public BankLoginConfig getBankLoginConfig(BankLoginConfigKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("传入的主键不能为 null",
                "BankLoginConfigService_0", "ebg-receipt-common", new Object[0]));
        return Optional.ofNullable(configRepository.findById(key)).orElse(null);
    }

    /**
     * Only the exact lowercase string "true" in bank_config_value enables the feature; a missing
     * row, "TRUE", "1" or null all give false.
     */
    public boolean isSupportTodayReceipt(String bankLoginID, String customId) {
        DynamicObject result = configRepository.findByBankLoginIDAndCustomIDAndBankConfigID(bankLoginID, customId, "is_support_today_receipt");
        if (result == null) {
            return false;
        }
        if ("true".equals(result.getString("bank_config_value"))) {
            return true;
        }
        return false;
    }

    /**
     * Upserts one entry. An existing record keeps its name and flags and only gets the new value.
     * A missing record is created as a read-only text entry named after its config id.
     */
    public void setBankLoginConfigValue(BankLoginConfigKey key, String bankConfigValue) {

        Preconditions.checkNotNull(key, ResManager.loadKDString("传入的主键不能为 null",
                "BankLoginConfigService_0", "ebg-receipt-common", new Object[0]));

        BankLoginConfig bankLoginConfig = configRepository.findById(key);
        if (bankLoginConfig == null) {
            bankLoginConfig = new BankLoginConfig();
            bankLoginConfig.setKey(key);
            bankLoginConfig.setInputType("text");
            bankLoginConfig.setBankConfigName(key.getBankConfigId());
            bankLoginConfig.setBankConfigValue(bankConfigValue);
            bankLoginConfig.setReadOnly(true);
        }
        bankLoginConfig.setBankConfigValue(bankConfigValue);
        configRepository.save(bankLoginConfig);

    }

    /**
     * Always returns a list, empty when the repository returns null or no rows, with one entry per
     * row copying the config id, display name and value.
     */
    public List<BankLoginConfigKVN> getBankLoginConfigKVNList(String bankLoginID, String customID) {
        List<BankLoginConfigKVN> result = new ArrayList<>(16);

        DynamicObjectCollection collections = configRepository.findByBankLoginIDAndCustomID(bankLoginID, customID);
        if (collections != null && collections.size() > 0) {
            collections.stream().forEach(dynamicObject -> {
                BankLoginConfigKVN bankLoginConfigKVN = new BankLoginConfigKVN();
                bankLoginConfigKVN.setBankConfigID(dynamicObject.getString("bank_config_id"));
                bankLoginConfigKVN.setBankConfigName(dynamicObject.getString("name"));
                bankLoginConfigKVN.setBankConfigValue(dynamicObject.getString("bank_config_value"));
                result.add(bankLoginConfigKVN);
            });
        }
        return result;
    }

    /**
     * Replaces all entries of a login and customer, running the delete before the save so old
     * entries do not survive alongside the new set. Both steps run in a transaction from
     * TX.requiresNew. On any exception the handle is marked for rollback, undoing the delete too,
     * and the error is rethrown as a localized service exception. The handle is closed in every
     * case.
     */
    public void update(List<BankLoginConfig> bankLoginConfigs, String bankLoginID, String customID) {

        TXHandle h = TX.requiresNew();
        try {
            configRepository.deleteByBankLoginIDAndCustomID(bankLoginID, customID);
            configRepository.save(buildDynamicObjectList(bankLoginConfigs, bankLoginID, customID));
        } catch (Exception ex) {
            h.markRollback();
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("数据库保存异常",
                    "BankLoginConfigService_1", "ebg-receipt-common", new Object[0]), ex);
        } finally {
            h.close();
        }
    }

    /**
     * Builds one new aqap_bank_login_config object per input config. The login id goes into number
     * and the customer id comes from the argument, while config id and version id come from each
     * config's key. An empty input list gives an empty result.
     */
    List<DynamicObject> buildDynamicObjectList(List<BankLoginConfig> bankLoginConfigs, String bankLoginID, String customID) {

        List<DynamicObject> result = new ArrayList<>(16);
        bankLoginConfigs.stream().forEach(b -> {
            BankLoginConfigRepository configRepository = this.configRepository;
            DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("aqap_bank_login_config");
            dataEntity.set("number", bankLoginID);
            dataEntity.set("bank_config_id", b.getKey().getBankConfigId());
            dataEntity.set("name", b.getBankConfigName());
            dataEntity.set("bank_version_id", b.getKey().getBankVersionId());
            dataEntity.set("bank_config_value", b.getBankConfigValue());
            dataEntity.set("nullable", b.getNullable());
            dataEntity.set("readonly", b.getReadOnly());
            dataEntity.set("custom_id", customID);
            result.add(dataEntity);
        });
        return result;


    }

    /**
     * Computes the next login version for a bank version from the numeric part after the first
     * hyphen of each login number in that group. A number without a hyphen, or with a non-numeric
     * part there, counts as version 1.
     */
    public int getMaxVersionValue(String bankVersionID, String customID) {
        QFilter[] qFilters = {new QFilter("group.number", "=", bankVersionID)};
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("aqap_bank_login", "number", qFilters);
        if (dynamicObjectCollection != null) {
            int currentVersion = 0;
            int maxVersion = 0;
            String bankLogin;
            List<Integer> orgNums = new ArrayList<>(16);
            for (DynamicObject row : dynamicObjectCollection) {
                try {
                    bankLogin = (String) row.get("number");
                    currentVersion = Integer.parseInt(bankLogin.split("-")[1]);
                    maxVersion = currentVersion > maxVersion ? currentVersion : maxVersion;
                    orgNums.add(currentVersion);

                } catch (Exception e) {
                    currentVersion = 1;
                    maxVersion = currentVersion > maxVersion ? currentVersion : maxVersion;
                    orgNums.add(currentVersion);
                }
            }
            // 版本号不连续时，取第一个空缺之前的版本号
            if (maxVersion > orgNums.size()) {
                // Finds the lowest missing version starting from 1. The loop always breaks,
                // because maxVersion exceeding the list size guarantees a missing value in
                // 1..maxVersion.
                for (int i = 1; i <= maxVersion; i++) {
                    if (!orgNums.contains(i)) {
                        maxVersion = i - 1;
                        break;
                    }
                }
            }
            // Example: numbers B-1, B-2, B-4 give [1,2,4]; max 4 exceeds size 3, the gap at 3 sets
            // max to 2, and 3 is returned. B-1, B-2 return 3, and an empty result returns 1.
            // Duplicates count toward the size, so B-1, B-1, B-3 skip the gap search and return 4.
            return ++maxVersion;
        }
        return 1;
    }
}
