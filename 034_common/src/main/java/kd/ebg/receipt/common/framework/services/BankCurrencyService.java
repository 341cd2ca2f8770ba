/*
 * Maps a standard ISO currency code to the code a given bank version uses, looking first under the
 * calling customer and then under the shared "admin" customer.
 */
package kd.ebg.receipt.common.framework.services;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.model.BankCurrency;
import kd.ebg.receipt.common.model.BankCurrencyKey;
import kd.ebg.receipt.common.model.repository.BankCurrencyRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Service;

@Service
public class BankCurrencyService {

    private BankCurrencyRepository bankCurrencyRepository;

    public BankCurrencyService(BankCurrencyRepository bankCurrencyRepository) {
        this.bankCurrencyRepository = bankCurrencyRepository;
    }

    public static BankCurrencyService getInstance() {
        return SpringContextUtil.getBean(BankCurrencyService.class);
    }

    /**
     * Resolves the bank-side currency with a two-step fallback: a row for customID wins, otherwise
     * the "admin" row is used, otherwise a service exception is thrown. For example, if customer
     * C1 has no CNY row for a version but admin does, admin's value is returned.
     */
    public String getBankCurrency(String bankVersionID, String isoCode, String customID) {

        BankCurrencyKey key = new BankCurrencyKey();
        key.setBankVersionId(bankVersionID);
        key.setIsoCode(isoCode);
        key.setCustomID(customID);
        BankCurrency bankCurrency = bankCurrencyRepository.findOne(key);
        if (Objects.nonNull(bankCurrency)) {
            return bankCurrency.getBankCurrency();
        }

        //当前客户号下无此配置，在默认客户号下查找
        String defaultCustomId = "admin";
        // Reuses the same key instance, so only the customer id changes between the two lookups.
        key.setCustomID(defaultCustomId);
        bankCurrency = bankCurrencyRepository.findOne(key);
        if (Objects.nonNull(bankCurrency)) {
            return bankCurrency.getBankCurrency();
        }

        // Builds the message from three localized fragments naming the version, the original
        // customer id and the ISO code.
        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("银行版本：%s", "BankCurrencyService_4",
                        "ebg-receipt-common", new Object[0]), bankVersionID) +
                        String.format(ResManager.loadKDString("客户号：%s", "BankCurrencyService_5",
                                "ebg-receipt-common", new Object[0]), customID) +
                        String.format(ResManager.loadKDString("币别：%s对应的银行币别不存在请维护。", "BankCurrencyService_6",
                                "ebg-receipt-common", new Object[0]), isoCode)
        );
    }
}
