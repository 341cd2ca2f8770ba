/*
 * Loads bank version rows of the aqap_bank entity through the platform load helper: a single row
 * by its number or its id with only id, number and name, or many rows, all of them or only the
 * enabled ones, with the customer and enable columns as well.
 */
package kd.ebg.receipt.common.model.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.springframework.stereotype.Component;

@Component
public class BankVersionRepository
{
    private static final String ENTITY_NAME = "aqap_bank";

    /**
     * Column list for the bulk loads; the single-row loads select only id, number and name.
     */
    private static final String SELECT_ALL_PROPERTIES = "id, number, name,custom_id,enable";

    public DynamicObject loadDynamicObjectByBankVersionID(String bankVersionID)
    {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, number, name"
                , new QFilter[]{new QFilter("number", "=",  bankVersionID)});
        return data;
    }

    public DynamicObject loadDynamicObjectByID(Long id)
    {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, number, name"
                , new QFilter[]{new QFilter("id", "=",  id)});
        return data;
    }

    public DynamicObject[] loadDynamicObjects()
    {
        DynamicObject[] data = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES
                , null);
        return data;
    }

    public DynamicObject[] loadEnableDynamicObjects(){
        DynamicObject[] data = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES
                , new QFilter[]{new QFilter("enable", "=","1")});
        return data;
    }

}
