/*
 * Stores and reads receipt summary records in the "receipt_info" entity, converting between
 * EBCReceiptInfo objects and platform DynamicObjects. Writes go through packDetailInfo, which
 * fills a new or loaded DynamicObject, stamps the modify time and resolves the bank version
 * reference before SaveServiceHelper saves or updates it. Reads load one record with a fixed
 * property list and map it back through toEBCReceiptInfo. The finder methods build a QFilter
 * expression only from the arguments that are present, so blank arguments widen the match instead
 * of filtering on empty values.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.model.receipt.ReceiptInfo;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Component;

@Component
public class ReceiptInfoRepository {

    private final String DETAILINFO_ENTITY = "receipt_info";
    /**
     * Property list used when loading. Including bank_version.number lets the referenced bank
     * version's number be read without a second query. The load calls below repeat this same
     * string as a literal.
     */
    private final String SELECT_ALL_PROPERTIES = "bank_version.number,id,receipt_acnt_num,trans_date,task_num,file_num,batch_no,custom_id,compeleted_flag,modifytime,createtime";

    /**
     * Passing null makes packDetailInfo create a fresh entity object. The id on info is not copied
     * onto it.
     */
    public void save(EBCReceiptInfo info) {
        DynamicObject dynamicObject = null;
        dynamicObject = this.packDetailInfo(dynamicObject, info);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Loads the stored row first so that the save writes over an existing record. If no row has
     * this id, findOneById yields null and packDetailInfo builds a new object instead, which is
     * then passed to update.
     */
    public void update(EBCReceiptInfo info) {
        DynamicObject dynamicObject = this.findOneById(info.getId());
        dynamicObject = this.packDetailInfo(dynamicObject, info);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    public void deleteById(Long id) {
        // A null id deletes nothing and raises no error.
        if (id != null) {
            QFilter filter = QFilter.of("id=?", new Object[]{id});
            DeleteServiceHelper.delete("receipt_info", filter.toArray());
        }

    }

    public void delete(DownloadListDetail detail) {
        // The id is unboxed into a primitive long before the filter is built.
        long id = detail.getId();
        QFilter filter = QFilter.of("id=?", new Object[]{id});
        DeleteServiceHelper.delete("receipt_info", filter.toArray());
    }

    public EBCReceiptInfo findById(long id) {
        // Returns null when no row matches; otherwise the loaded row is mapped to the model.
        DynamicObject dynamicObject = this.findOneById(id);
        if (dynamicObject != null) {
            EBCReceiptInfo info = this.toEBCReceiptInfo(dynamicObject);
            return info;
        } else {
            return null;
        }
    }

    public DynamicObject findOneById(long id) {
        QFilter filter = QFilter.of("id=?", new Object[]{id});
        // Only the listed properties are loaded, so the returned object holds no other fields of
        // the entity.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("receipt_info", "bank_version.number,id,receipt_acnt_num,trans_date,task_num,file_num,batch_no,custom_id,compeleted_flag,modifytime,createtime", filter.toArray());
        return dynamicObject;
    }

    /**
     * Each clause given is prefixed with "and " and followed by a space, and its value is added to
     * paramsList in the same order. Example: customId "C1", bankVersionId empty and transDate d
     * build "and custom_id=? and trans_date>=? and trans_date<=? " with parameters [C1, d, d]. The
     * two bounds on the same date match that single day.
     */
    public EBCReceiptInfo findByCustomIdAndTransDateAndBankVersionId(String customId, LocalDate transDate, String bankVersionId) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (!EBGStringUtils.isEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }

        if (!EBGStringUtils.isEmpty(bankVersionId)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersionId);
        }

        if (transDate != null) {
            expression.append("and trans_date>=?").append(" ");
            paramsList.add(transDate);
        }

        if (transDate != null) {
            expression.append("and trans_date<=?").append(" ");
            paramsList.add(transDate);
        }

        String expressionStr = expression.toString();
        // substring(3) drops the leading "and" of the first clause, so the example becomes "
        // custom_id=? and trans_date>=? and trans_date<=? ". The step is skipped when no argument
        // added a clause.
        if (!EBGStringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }

        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        // Uses the same property list as findOneById, so the mapping in toEBCReceiptInfo finds
        // every field it reads.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("receipt_info", "bank_version.number,id,receipt_acnt_num,trans_date,task_num,file_num,batch_no,custom_id,compeleted_flag,modifytime,createtime", filter.toArray());
        if (dynamicObject == null) {
            return null;
        } else {
            EBCReceiptInfo info = this.toEBCReceiptInfo(dynamicObject);
            return info;
        }
    }
    // 根据custom_id, trans_date,bank_version 查询含有batchNo的实体回单总表数据
    public EBCReceiptInfo findByCustomIdAndTransDateAndBankVersionIdAndBatchNo(String customId, LocalDate transDate, String bankVersionId,String batchNo) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (!EBGStringUtils.isEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }

        if (!EBGStringUtils.isEmpty(bankVersionId)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersionId);
        }

        if (transDate != null) {
            expression.append("and trans_date>=?").append(" ");
            paramsList.add(transDate);
        }

        if (transDate != null) {
            expression.append("and trans_date<=?").append(" ");
            paramsList.add(transDate);
        }

        if (transDate != null) {
            expression.append("and batch_no=?").append(" ");
            paramsList.add(batchNo);
        }

        String expressionStr = expression.toString();
        if (!EBGStringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }

        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("receipt_info", "bank_version.number,id,receipt_acnt_num,trans_date,task_num,file_num,batch_no,custom_id,compeleted_flag,modifytime,createtime", filter.toArray());
        if (dynamicObject == null) {
            return null;
        } else {
            EBCReceiptInfo info = this.toEBCReceiptInfo(dynamicObject);
            return info;
        }
    }

    /**
     * Reads each property back into the model. compeleted_flag is stored as text and is parsed
     * only when non-empty, so a blank flag leaves the model's value unset. A non-numeric flag
     * makes Integer.parseInt throw NumberFormatException. LocalDateUtil converts the stored Date
     * values to LocalDateTime for the modify time and to LocalDate for the transaction date.
     * createtime is loaded but not copied.
     */
    private EBCReceiptInfo toEBCReceiptInfo(DynamicObject dynamicObject) {
        EBCReceiptInfo info = new EBCReceiptInfo();
        info.setId(dynamicObject.getLong("id"));
        info.setBankVersionId(dynamicObject.getString("bank_version.number"));
        info.setBatchNo(dynamicObject.getString("batch_no"));
        String compeletedFlag = dynamicObject.getString("compeleted_flag");
        if (!EBGStringUtils.isEmpty(compeletedFlag)) {
            info.setCompeletedFlag(Integer.parseInt(compeletedFlag));
        }

        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        info.setEbcTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setFileNum(dynamicObject.getInt("file_num"));
        info.setReceiptAcntNum(dynamicObject.getInt("receipt_acnt_num"));
        info.setTaskNum(dynamicObject.getInt("task_num"));
        return info;
    }

    /**
     * The id is set only on an object that was loaded, and a new object keeps the id the platform
     * gives it. modifytime is set to the current time on every write. The completed flag is
     * written as the text form of its Integer value, which toEBCReceiptInfo parses back.
     */
    private DynamicObject packDetailInfo(DynamicObject dynamicObject, EBCReceiptInfo info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("receipt_info");
        } else {
            dynamicObject.set("id", info.getId());
        }

        Date transDate = LocalDateUtil.localDate2Date(info.getEbcTransDate());
        dynamicObject.set("trans_date", transDate);
        dynamicObject.set("receipt_acnt_num", info.getReceiptAcntNum());
        dynamicObject.set("task_num", info.getTaskNum());
        dynamicObject.set("file_num", info.getFileNum());
        dynamicObject.set("batch_no", info.getBatchNo());
        dynamicObject.set("custom_id", info.getCustomNo());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("compeleted_flag", info.getCompeletedFlag().toString());
        // The bean is looked up from the Spring context on each call. The bank version is stored
        // as a DynamicObject reference loaded by its ID rather than as a plain string.
        BankVersionRepository bankVersionRepository = SpringContextUtil.getBean(BankVersionRepository.class);
        DynamicObject bankVersion = bankVersionRepository.loadDynamicObjectByBankVersionID(info.getBankVersionId());
        dynamicObject.set("bank_version", bankVersion);
        return dynamicObject;
    }

    public List<ReceiptInfo> findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String bankVersion, String customNo, LocalDate now1, LocalDate now2) {
        return null;
    }
}
