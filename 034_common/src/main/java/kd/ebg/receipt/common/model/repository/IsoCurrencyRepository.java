/*
 * Reads ISO currencies from the aqap_iso_currency entity via QueryServiceHelper, either all of
 * them or one by its code, and maps each row's number and name into an IsoCurrency through one
 * shared helper.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.model.IsoCurrency;

import org.springframework.stereotype.Component;

/**
 * ISO币别查询，number 为 ISO 币别码
 */
@Component
public class IsoCurrencyRepository {

    private static final String ENTITY_NAME = "aqap_iso_currency";

    private static final String SELECT_PROPERTIES = "number,name";

    public List<IsoCurrency> findAll() {
        // An empty filter array puts no condition on the query; a null collection becomes an empty
        // list.
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME, SELECT_PROPERTIES, new QFilter[0]);
        List<IsoCurrency> currencies = new ArrayList<>(16);
        if (collection != null) {
            for (DynamicObject dynamicObject : collection) {
                currencies.add(toIsoCurrency(dynamicObject));
            }
        }
        return currencies;
    }

    /**
     * 没有该币别时返回 null
     */
    public IsoCurrency findOne(String isoCode) {
        // The code is matched against number with a bound placeholder, so the lookup is exact.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, SELECT_PROPERTIES,
                QFilter.of("number=?", isoCode).toArray());
        return dynamicObject == null ? null : toIsoCurrency(dynamicObject);
    }

    /**
     * Only number and name are copied, matching SELECT_PROPERTIES; a field added here must also be
     * added to that list or it will not be selected.
     */
    private IsoCurrency toIsoCurrency(DynamicObject dynamicObject) {
        IsoCurrency isoCurrency = new IsoCurrency();
        isoCurrency.setIsoCode(dynamicObject.getString("number"));
        isoCurrency.setCurrencyName(dynamicObject.getString("name"));
        return isoCurrency;
    }
}
