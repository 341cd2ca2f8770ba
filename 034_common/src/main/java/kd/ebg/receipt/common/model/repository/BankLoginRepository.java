/*
 * Maps rows of the aqap_bank_login entity, together with fields of their linked group, into
 * BankLogin objects, and saves, loads and reassigns those rows. The group's number, name and bank
 * name fill the bank version id, version name and bank name of each BankLogin, and its key is
 * built from the login number. Lookups differ on a missing row: findById with a key returns an
 * empty BankLogin, findEnableBankLogin returns null, and the dynamic-object lookups return what
 * the load helper returns. Rows move to a new customer through findOneById followed by update.
 */
package kd.ebg.receipt.common.model.repository;

import com.kingdee.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.BankLoginKey;

import org.springframework.stereotype.Component;

@Component
public class BankLoginRepository
{
    public static final String ENTITY_NAME = "aqap_bank_login";


    public List<BankLogin> findAllByCustomerID(String customerId)
    {
        List<BankLogin> bankLoginList = new ArrayList<>(16);
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        // The customer and enable conditions are added together and only when the customer id is
        // non-empty; otherwise the filter text stays empty.
        if (StringUtils.isNotEmpty(customerId))
        {
            expression.append("custom_id=?").append(" ");
            paramsList.add(customerId);
            expression.append("and enable=?").append(" ");
            // Enabled logins are stored as the text "1", the same value findEnableBankLogin and
            // findById compare against.
            paramsList.add("1");
        }
        QFilter filter = QFilter.of(expression.toString(), paramsList.toArray());
        String selectProperties = "number, name, group.name, group.number,group.bank_name";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, filter.toArray());
        for (int i = 0; i < dynamicObjects.length; i++) {
            BankLogin bankLogin=new BankLogin();
            BankLoginKey bankLoginKey=new BankLoginKey();
            String bankLoginId = dynamicObjects[i].getString("number");
            // The key carries an empty customer id rather than the argument, so only the login
            // number identifies the row in the result.
            String customId = "";
            bankLoginKey.setBankLoginId(bankLoginId);
            bankLoginKey.setCustomId(customId);
            bankLogin.setKey(bankLoginKey);

            String bankVersionId = dynamicObjects[i].getString("group.number");
            String bankVersionName= dynamicObjects[i].getString("group.name");
            String bankName= dynamicObjects[i].getString("group.bank_name");
            // The count is fixed at 1 for every row, here and in both lookups below.
            int bankLoginCount = 1;
            String bankLoginName = dynamicObjects[i].getString("name");
            bankLogin.setBankVersionId(bankVersionId);
            bankLogin.setBankVersionName(bankVersionName);
            bankLogin.setBankName(bankName);
            bankLogin.setBankLoginCount(bankLoginCount);
            bankLogin.setBankLoginName(bankLoginName);
            // Enable is set to true without reading the enable column, which this query does not
            // select.
            bankLogin.setEnable(true);
            bankLoginList.add(bankLogin);
        }
        return bankLoginList;
    }

    public BankLogin findById(String bankLoginId,String customID) {
        BankLoginKey bankLoginKey=new BankLoginKey();
        bankLoginKey.setCustomId(customID);
        bankLoginKey.setBankLoginId(bankLoginId);
       // Delegates to the key-based lookup, which filters on the login number only, so the
       // customer id ends up in the key but does not narrow the query.
       return this.findById(bankLoginKey);
    }
    /*查询启用的银行账号*/
    public BankLogin findEnableBankLogin(BankLoginKey bankLoginKey){
        BankLogin bankLogin=null;
        String selectProperties = "number,enable, name, group.name, group.number,group.bank_name";
        // Only the login number and the enable flag are filtered; the key's customer id is not
        // used, and the key object itself is stored on the result.
        QFilter filter = QFilter.of("number=? and enable=? ",new Object[]{bankLoginKey.getBankLoginId(),"1"});
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectProperties, filter.toArray());
        if (dynamicObject != null){
            bankLogin=new BankLogin();
            String bankVersionId = dynamicObject.getString("group.number");
            String bankVersionName= dynamicObject.getString("group.name");
            String bankName= dynamicObject.getString("group.bank_name");
            bankLogin.setEnable(true);
            int bankLoginCount = 1;
            String bankLoginName = dynamicObject.getString("name");
            bankLogin.setBankVersionId(bankVersionId);
            bankLogin.setBankVersionName(bankVersionName);
            bankLogin.setBankName(bankName);
            bankLogin.setBankLoginCount(bankLoginCount);
            bankLogin.setBankLoginName(bankLoginName);
            bankLogin.setKey(bankLoginKey);
        }
        return bankLogin;
    }

    public BankLogin findById(BankLoginKey bankLoginKey) {
        // Created up front, so a missing row yields an empty BankLogin with no key instead of
        // null; callers must check its fields rather than test for null.
        BankLogin bankLogin =new BankLogin() ;
        String selectProperties = "number,enable, name, group.name, group.number,group.bank_name";
        QFilter filter = QFilter.of("number=?",new Object[]{bankLoginKey.getBankLoginId()});
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectProperties, filter.toArray());
        if(dynamicObject!=null){
            String bankVersionId = dynamicObject.getString("group.number");
            String bankVersionName= dynamicObject.getString("group.name");
            String bankName= dynamicObject.getString("group.bank_name");
            String enable= dynamicObject.getString("enable");
            // Any value other than "1", null included, leaves enable at the BankLogin default.
            if(Objects.equals("1",enable)){
                bankLogin.setEnable(true);
            }
            int bankLoginCount = 1;
            String bankLoginName = dynamicObject.getString("name");
            bankLogin.setBankVersionId(bankVersionId);
            bankLogin.setBankVersionName(bankVersionName);
            bankLogin.setBankName(bankName);
            bankLogin.setBankLoginCount(bankLoginCount);
            bankLogin.setBankLoginName(bankLoginName);
            bankLogin.setKey(bankLoginKey);
        }

        return bankLogin;
    }

    public DynamicObject findDynamicByIdAndCustomId(BankLoginKey bankLoginKey) {

        StringBuilder  expression =new StringBuilder();
        expression.append("number=?");
        String customID = bankLoginKey.getCustomId();
        // The filter is built for the number alone and rebuilt with both values when a customer id
        // is given, so an empty customer id matches the number under any customer.
        QFilter filter = QFilter.of(expression.toString(),new Object[]{bankLoginKey.getBankLoginId()});
        if (!StringUtils.isEmpty(customID)) {
            expression.append(" and custom_id=?");
            filter=QFilter.of(expression.toString(),new Object[]{bankLoginKey.getBankLoginId(),customID});
        }
        String selectProperties = "number, enable,name, group.name, group.number,group.bank_name";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectProperties, filter.toArray());
        return dynamicObject;
    }

    public OperationResult saveOperate(DynamicObject bankVersionDynamicObject) {
        DynamicObject[] dynamicObjects = new DynamicObject[1];
        // The platform helpers take arrays, so the single object is wrapped in a one-element
        // array.
        dynamicObjects[0] = bankVersionDynamicObject;
        OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME,dynamicObjects, OperateOption.create());
        return result;
    }

    public void save(DynamicObject bankVersionDynamicObject)
    {
        DynamicObject[] dynamicObjects = new DynamicObject[1];
        dynamicObjects[0] = bankVersionDynamicObject;
        // Writes the object under its own entity type and returns nothing, unlike saveOperate,
        // which hands back an OperationResult.
        BusinessDataWriter.save(bankVersionDynamicObject.getDataEntityType(), dynamicObjects);
    }

    public void update(String accountID ,String newAccountID){
        // Reassigns every login row of the old customer id to the new one and saves them in one
        // update; no match means an empty array is updated.
        DynamicObject[] dynamicObject =this.findOneById(accountID);
        for(DynamicObject item:dynamicObject){
            item.set("custom_id", newAccountID);
        }
        SaveServiceHelper.update(dynamicObject);
    }

    public DynamicObject[] findOneById(String customID){
        String selectProperties = "number, enable,name, group.name, group.number,group.bank_name,custom_id";
        QFilter filter = QFilter.of("custom_id=?",new Object[]{customID});
        // Loaded rather than queried, so the objects can be modified and passed to
        // SaveServiceHelper.update.
        DynamicObject[] dynamicObject =  BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties,filter.toArray());
        return dynamicObject;
    }
}
