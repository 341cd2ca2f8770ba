/*
 * Reads and writes certificate rows of the aqap_bd_cert entity. Platform certificates are looked
 * up by bank version and config id and returned as CertInfo; the other lookups return loaded rows
 * filtered by certificate type, bank version or account number. Writing always goes through
 * saveCert, which copies a CertInfo and its identifiers onto a row and saves it at once: addCert
 * creates the row first, while updateCert reuses a given one and leaves its login and account
 * columns as they are.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.model.CertInfo;
import kd.ebg.receipt.common.model.constant.CertType;

import org.springframework.stereotype.Component;

@Component
public class CertRepository
{
    private String ENTITY_NAME="aqap_bd_cert";

    /**
     * Columns loaded by the load methods; findPlateFormCertByBankVersionIDAndBankConfigID uses its
     * own shorter list.
     */
    private String selectProperties="id, bank_config_id,"
            + " bank_config_value_tag, bank_config_name, bank_login_id, "
            + "bank_version_id, type, custom_id, file_name, expire_time, is_alert, alert_day, cert_password";

    public CertInfo findPlateFormCertByBankVersionIDAndBankConfigID(String bankVersionID, String bankConfigId){

        String selectProperties="bank_config_id, bank_config_value_tag, custom_id, cert_password";
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, selectProperties
                , new QFilter[]{new QFilter("bank_version_id", "=", bankVersionID),
                new QFilter("bank_config_id", "=", bankConfigId),
                new QFilter("type", "=", CertType.PLATEFORM_CER.getType())});
        // Only the first row is used when several match; no match returns null.
        if(dynamicObjects!=null&&dynamicObjects.size()>0){
            DynamicObject dynamicObject = dynamicObjects.get(0);
            CertInfo certInfo=new CertInfo();
            // Only the content, password and customer id are filled; the other CertInfo fields
            // stay at their defaults.
            certInfo.setFileContent(dynamicObject.getString("bank_config_value_tag"));
            certInfo.setCertPassword(dynamicObject.getString("cert_password"));
            certInfo.setCustomID(dynamicObject.getString("custom_id"));
            return certInfo;
        }


        return null;
    }

    public DynamicObject[] loadCertByType(String certType)
    {
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties
                , new QFilter[]{new QFilter("type", "=", certType)});
    }

    public DynamicObject[] loadCertByTypeAndBankVersion(String certType, String bankVersionID)
    {
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties
                , new QFilter[]{new QFilter("bank_version_id", "=", bankVersionID),new QFilter("type", "=", certType)});
    }

    public DynamicObject[] loadCertByAcnt(String accno){
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties
                , new QFilter[]{new QFilter("acnt_no", "=", accno),new QFilter("type", "=", CertType.ACNT_CER.getType())});
    }

    public void updateCert(DynamicObject cerData,String key, String name, String bankVersionID,
            CertInfo certInfo,String type){
        // Passing null for the login and account ids makes saveCert skip those columns, so their
        // stored values are kept.
        saveCert(cerData,key, name, bankVersionID,null,null, certInfo, type);
    }

    public void saveCert(DynamicObject cerData,String key, String name, String bankVersionID, String bankLoginID,String accNo,
            CertInfo certInfo,String type){
        cerData.set("bank_config_id",key);
        cerData.set("bank_config_value_tag",certInfo.getFileContent());
        cerData.set("bank_config_name", name);
        // The optional identifiers are written only when StringUtils reports them non-empty;
        // otherwise the value already on the row is left.
        if(StringUtils.isNotEmpty(bankVersionID)){
            cerData.set("bank_version_id", bankVersionID);
        }
        if(StringUtils.isNotEmpty(bankLoginID)){
            cerData.set("bank_login_id", bankLoginID);
        }
        if(StringUtils.isNotEmpty(accNo)){
            cerData.set("acnt_no", accNo);
        }
        cerData.set("custom_id", certInfo.getCustomID());
        cerData.set("type",type);
        cerData.set("file_name",certInfo.getFileName());
        if(certInfo.getExpireTime()!=null){
            // The expiry is converted to a Date in the server's default time zone; a null expiry
            // leaves the stored value unchanged.
            cerData.set("expire_time", Date.from(certInfo.getExpireTime().atZone(ZoneId.systemDefault()).toInstant()));
        }
        cerData.set("is_alert",certInfo.isAlert());
        cerData.set("alert_day",certInfo.getAlertDay());
        cerData.set("cert_password",certInfo.getCertPassword());
        // The save happens here, so every update and add is persisted immediately, one row per
        // call.
        SaveServiceHelper.save(cerData.getDataEntityType(),new DynamicObject[]{cerData});
    }

    public void addCert(String key, String name, String bankVersionID,
            CertInfo certInfo,String type){
        addCert(key, name, bankVersionID,null,null, certInfo, type);
    }
    public void addCert(String key, String name, String bankVersionID, String bankLoginID,String accNo,
            CertInfo certInfo,String type){
        // A fresh row from newDynamicObject, then filled and saved by saveCert exactly as an
        // update would be.
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        saveCert(dataEntity,key, name, bankVersionID,bankLoginID,accNo, certInfo, type);
    }
}
