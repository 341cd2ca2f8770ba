/*
 * Reads bank account records and bank currency support through Spring-managed repositories.
 * Account queries take the customer id either as a parameter or from the current EBContext.
 * Results come straight from BankAcntRepository, except in selectByBankVersionAndBankLogin, which
 * filters in memory. The static getInstance lets non-injected code fetch the bean.
 */
package kd.ebg.receipt.common.framework.services;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankCurrencyKey;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankCurrencyRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Service;

@Service
public class BankAcntService {
    final String BANKACNT_ENTITY = "aqap_bank_acnt";
    final String ENTITY_KEY_OBJECT_PROPERTIES = "aqap_object_properties";
    final String ENTITY_KEY_BANK = "aqap_bank";
    final String ENTITY_KEY_BANK_CURRENCY = "aqap_bank_currency";

    /**
     * Fourteen ISO 4217 currency codes, held in a list built with Guava Lists.newArrayList.
     */
    public static final List<String> EB_CURRENCIES = Lists.newArrayList("CNY",
            "USD",
            "HKD",
            "JPY",
            "EUR",
            "GBP",
            "CHF",
            "MOP",
            "TWD",
            "CAD",
            "AUD",
            "KRW",
            "NZD",
            "SGD"
    );

    /**
     * Returns true when a currency row exists for the bank version under the shared "admin"
     * customer or, failing that, under customerNo. The same key object is mutated between the two
     * lookups, so only the customer id changes. Because a hit in either lookup yields true, the
     * lookup order does not change the result, only how many queries run.
     */
    public boolean currencySupportedByBankVersionID(String isoCurrency, String bankVersionId, String customerNo) {
        BankCurrencyRepository bankCurrencyRepository = SpringContextUtil.getBean(BankCurrencyRepository.class);
        BankCurrencyKey key = new BankCurrencyKey();
        key.setBankVersionId(bankVersionId);
        key.setCustomID("admin");
        key.setIsoCode(isoCurrency);

        if (!bankCurrencyRepository.existsById(key)) {
            key.setCustomID(customerNo);
            return bankCurrencyRepository.existsById(key);
        }
        return true;
    }

    private BankAcntRepository bankAcntRepository;

    public BankAcntService(BankAcntRepository bankAcntRepository) {
        this.bankAcntRepository = bankAcntRepository;
    }

    /**
     * Looks the bean up through SpringContextUtil for callers that cannot receive it by injection.
     */
    public static BankAcntService getInstance() {
        return SpringContextUtil.getBean(BankAcntService.class);
    }

    public BankAcnt selectByCustomIDAndAccNo(String accNo, String customID) {
        return bankAcntRepository.findByAccNoAndCustomID(accNo, customID);
    }

    /**
     * Loads every account of the context customer and keeps those whose version id and login id
     * both equal the arguments. Objects.equals makes a null argument match only accounts whose
     * field is also null.
     */
    public List<BankAcnt> selectByBankVersionAndBankLogin(String bankVersionId, String bankLoginId) {
        List<BankAcnt> allBankAcnts = this.selectAll();
        return allBankAcnts.stream().filter(item -> (Objects.equals(item.getBankVersionId(), bankVersionId) &&
                Objects.equals(item.getBankLoginId(), bankLoginId)
        )).collect(Collectors.toList());
    }

    /**
     * Returns only accounts flagged as having receipts;
     * selectReconciliationByCustomIdAndBankVersion below applies the reconciliation flag instead.
     */
    public List<BankAcnt> selectByCustomIdAndBankVersion(String customId, String bankVersionId) {
        List<BankAcnt> allBankAcnts = bankAcntRepository.findByCustomIDAndBankVersionIdAndHasReceipt(customId, bankVersionId, true);
        return allBankAcnts;
    }

    public List<BankAcnt> selectReconciliationByCustomIdAndBankVersion(String customId, String bankVersionId) {
        List<BankAcnt> allBankAcnts = bankAcntRepository.findByCustomIDAndBankVersionIdAndHasReconciliation(customId, bankVersionId, true);
        return allBankAcnts;
    }

    /**
     * Counts the same set that selectByCustomIdAndBankVersion returns, without loading the rows.
     */
    public int selectReceiptAcntCountByCustomIdAndBankVersion(String customId, String bankVersionId) {
        return bankAcntRepository.countByCustomIDAndBankVersionIdAndHasReceipt(customId, bankVersionId, true);
    }

    public List<BankAcnt> findByCustomIDAndBankVersionIdAndBankLoginIdAndHasReceipt(String customId, String bankVersionId,
                                                                                    String bankLoginId, boolean hasReceipt) {
        return bankAcntRepository.findByCustomIDAndBankVersionIdAndBankLoginIdAndHasReceipt(customId, bankVersionId, bankLoginId, hasReceipt);
    }

    public List<BankAcnt> findByBankVersionIdAndBankLoginIdAndHasReceipt(String bankVersionId, String bankLoginId,
                                                                         boolean hasReceipt) {
        return bankAcntRepository.findByBankVersionIdAndBankLoginIdAndHasReceipt(bankVersionId, bankLoginId, hasReceipt);
    }

    public List<BankAcnt> findByBankVersionIdAndBankLoginIdAndHasReconciliation(String bankVersionId, String bankLoginId,
                                                                                boolean hasReconciliation) {
        return bankAcntRepository.findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId, hasReconciliation);
    }

    /**
     * Takes the customer id from EBContext, so this only finds accounts of the customer bound to
     * the current context.
     */
    public BankAcnt selectByAccNo(String accNo) {
        String customId = EBContext.getContext().getCustomID();
        BankAcnt bankAcnt = bankAcntRepository.findByAccNoAndCustomID(accNo, customId);
        return bankAcnt;
    }

    /**
     * Returns every account of the context customer, whatever its receipt or reconciliation flags.
     */
    public List<BankAcnt> selectAll() {
        String customId = EBContext.getContext().getCustomID();
        return bankAcntRepository.findByCustomID(customId);
    }

}
