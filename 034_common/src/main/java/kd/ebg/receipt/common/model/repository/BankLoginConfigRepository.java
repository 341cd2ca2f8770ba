/*
 * Reads, writes and deletes bank login configuration rows of the aqap_bank_login_config entity
 * through the platform's query, load, save and delete helpers. Lookups filter on the login number,
 * the customer id, the bank version and the config id, and return either domain objects or raw
 * dynamic objects. Rows move to a new customer in two steps: findOneById loads full objects, then
 * update rewrites their custom_id and saves them.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.model.BankLoginConfig;
import kd.ebg.receipt.common.model.BankLoginConfigKey;

import org.springframework.stereotype.Component;

@Component
public class BankLoginConfigRepository {



    /**
     * Entity key shared by the save, query and delete calls below; findById spells the same name
     * out locally.
     */
    public static final String ENTITY_KEY ="aqap_bank_login_config";

    public List<BankLoginConfig> findAllByBankVersionIdAndCustomID(String bankVersionId, String customerId)
    {
        List<BankLoginConfig> bankLoginConfigs = new ArrayList<>(16);
        return bankLoginConfigs;
    }

    /*
    * 获取银行登录参数配置
    * */
    public List<BankLoginConfig> findByBankVersionIdAndCustomIDAndBankLoginId(String bankVersionId, String customId, String bankLoginId){
        List<BankLoginConfig> bankLoginConfigList = new ArrayList<>(16);
        return bankLoginConfigList;
    }


    public int deleteByCustomID(String customId){
        return 0;
    }

    /*
    * 根据number(银行账号) bank_config_id bank_version_id判断
    * */
    public BankLoginConfig findById(BankLoginConfigKey bankLoginConfigKey){
        BankLoginConfig bankLoginConfig = null;
        String entityName="aqap_bank_login_config";
        String selectFields = "id,name,bank_config_value,nullable,readonly";
        BusinessDataServiceHelper.newDynamicObject(entityName);
        // The key's bank login id is matched against the number column, alongside the bank version
        // and config id.
        QFilter filter = QFilter.of("bank_version_id=? and number=? and bank_config_id=?",new Object[]{bankLoginConfigKey.getBankVersionId(),bankLoginConfigKey.getBankLoginId(),bankLoginConfigKey.getBankConfigId()});
        DynamicObjectCollection collections = QueryServiceHelper.query(entityName, selectFields,filter.toArray() );
        // Zero matches and more than one match both leave the result null, so callers get a config
        // only when the key picks exactly one row.
        if(collections.size()==1){//初始化bankLoginConfig
            DynamicObject dynamicObject = collections.get(0);
            bankLoginConfig=new BankLoginConfig();
            bankLoginConfig.setId(dynamicObject.getString("id"));
            bankLoginConfig.setBankConfigName(dynamicObject.getString("name"));
            bankLoginConfig.setBankConfigValue(dynamicObject.getString("bank_config_value"));
            bankLoginConfig.setKey(bankLoginConfigKey);
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; any
            // other stored text, or null, becomes false.
            bankLoginConfig.setReadOnly(Boolean.parseBoolean(dynamicObject.getString("readonly")));
            bankLoginConfig.setNullable(Boolean.parseBoolean(dynamicObject.getString("nullable")));
        }
        return bankLoginConfig;
    }

    public void save(BankLoginConfig bankLoginConfig)
    {
    }

    public OperationResult saveOperate(List<DynamicObject> bankLoginConfigDynamicObjects) {
        // The list is copied into an array sized to it and run through the platform save operation
        // with default options, and its outcome is handed back as the OperationResult.
        OperationResult result = SaveServiceHelper.saveOperate(ENTITY_KEY,bankLoginConfigDynamicObjects.toArray(new DynamicObject[bankLoginConfigDynamicObjects.size()]), OperateOption.create());
        return result;
    }

    public void save(List<DynamicObject> bankLoginConfigDynamicObjects) {
        // The entity type is taken from the first element, so the list must not be empty, and
        // every element is written under that one type.
        BusinessDataWriter.save(bankLoginConfigDynamicObjects.get(0).getDataEntityType(), bankLoginConfigDynamicObjects.toArray(new DynamicObject[bankLoginConfigDynamicObjects.size()]));
    }

    public DynamicObjectCollection findByBankLoginIDAndCustomID(String bankLoginID, String customID) {
        String selectFields = "number, name, bank_config_id, bank_config_value, nullable, readonly";
        // Returns every config row of one login under one customer as plain query rows.
        QFilter filter = QFilter.of("number=? and custom_id=?",new Object[]{bankLoginID,customID});
        DynamicObjectCollection collections = QueryServiceHelper.query(ENTITY_KEY, selectFields, filter.toArray());
        return collections;
    }

    public DynamicObject findByBankLoginIDAndCustomIDAndBankConfigID(String bankLoginID, String customID, String bankConfigID){
        String selectFields = "number, name, bank_config_id, bank_config_value, nullable, readonly";
        QFilter filter = QFilter.of("number=? and custom_id=? and bank_config_id=?",new Object[]{bankLoginID,customID,bankConfigID});
        // Adds the config id to the filter of the previous method; queryOne yields a single row
        // for the three values.
        return QueryServiceHelper.queryOne(ENTITY_KEY, selectFields, filter.toArray());
    }

    public int deleteByBankLoginIDAndCustomID(String bankLoginID, String customID){
        // Removes all config rows of the login under the customer and returns the int given back
        // by the delete helper.
        return DeleteServiceHelper.delete(ENTITY_KEY,QFilter.of("number=? and custom_id=?",new Object[]{ bankLoginID,customID}).toArray());
    }

    public void update(String accountID ,String newAccountID){
        // Loads every row of the old customer id, not just one, then reassigns each to the new id
        // and writes them back in one update call; with no rows the loop does nothing and update
        // gets an empty array.
        DynamicObject[] dynamicObject =this.findOneById(accountID);
        for(DynamicObject item:dynamicObject){
            item.set("custom_id", newAccountID);
        }
        SaveServiceHelper.update(dynamicObject);
    }

    public DynamicObject[] findOneById(String customID){
        String selectFields = "number, name,custom_id, bank_config_id, bank_config_value, nullable, readonly";
        QFilter filter = QFilter.of("custom_id=?",new Object[]{customID});
        // Uses load rather than a plain query so the returned objects carry their entity type and
        // can be handed to SaveServiceHelper.update.
        DynamicObject[] dynamicObject =  BusinessDataServiceHelper.load(ENTITY_KEY, selectFields, filter.toArray());
        return dynamicObject;
    }

}
