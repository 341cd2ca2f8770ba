/*
 * Looks up bank currency mappings in aqap_bank_currency, matching the ISO code against number and
 * the bank version against bank_version.number.
 */
package kd.ebg.receipt.common.model.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.model.BankCurrency;
import kd.ebg.receipt.common.model.BankCurrencyKey;

import org.springframework.stereotype.Component;

/**
 * 银行币别查询
 */
@Component
public class BankCurrencyRepository {
    final String BANK_CURRENCY_ENTITY = "aqap_bank_currency";

    /**
     * 根据ISO币别和银行版本 查找银行币别
     *
     * @param key
     * @return
     */

    public BankCurrency findOne(BankCurrencyKey key) {
        BankCurrency bankCurrency = null;
        String selectFields = "bank_currency";
        // Only the ISO code and the bank version number are matched.
        QFilter filter = QFilter.of("number=? and bank_version.number=?", key.getIsoCode(), key.getBankVersionId());
        //这里不根据country字段过滤币别

        DynamicObjectCollection collections = QueryServiceHelper.query(BANK_CURRENCY_ENTITY,
                selectFields,
                filter.toArray());

        // Returns null unless exactly one row matches, so duplicate mappings read as missing.
        if (collections.size() == 1) {
            bankCurrency = new BankCurrency();
            bankCurrency.setBankCurrency(collections.get(0).getString("bank_currency"));
        }

        return bankCurrency;
    }

    /**
     * 判断 币种是否存在 number 和版本
     *
     * @param key
     * @return
     */
    public boolean existsById(BankCurrencyKey key) {
        // Uses the same filter as findOne but only tests existence. It is true when several rows
        // match, even though findOne then returns null.
        QFilter filter = QFilter.of("number=? and bank_version.number=?", key.getIsoCode(), key.getBankVersionId());
        boolean result = QueryServiceHelper.exists(BANK_CURRENCY_ENTITY, filter.toArray());
        return result;
    }
}
