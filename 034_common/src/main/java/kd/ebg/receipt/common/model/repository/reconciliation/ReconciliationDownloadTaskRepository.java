/*
 * Reads and writes the reconciliation download task entity through the platform's ORM service
 * helpers. Most finders build a filter text from optional criteria. Each non-empty argument
 * appends "and <field>=? " and adds its value to a parallel parameter list, so placeholders and
 * values stay in the same order. The leading "and" is then cut off and the text is compiled with
 * QFilter.of. A status list, when given, becomes a second IN filter passed in the same load call.
 * Loaded objects can be modified and handed back to save or update, and the delete methods work by
 * id.
 */
package kd.ebg.receipt.common.model.repository.reconciliation;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

import org.springframework.stereotype.Component;

/**
 * ReconciliationDownloadTask Repository
 */
@Component
public class ReconciliationDownloadTaskRepository {

    /**
     * Entity key used by every query and delete in this class; save and update take it from the
     * objects they are given.
     */
    private static final String ENTITY_NAME = "reconcilia_download_task";
    /**
     * Columns loaded by the load-based finders; dotted names read the number of a referenced
     * record rather than its id. selectByBankVersionAndAccnoAndTransDateBetween uses its own
     * shorter list.
     */
    private static final String SELECT_ALL_PROPERTIES =
            "id,bank_login.number,acc_no.number,bank_version.number,trans_date,status,complete_time,exp_msg,redo,custom_id,modifytime,createtime,upload_flag,reconcilia_num,upload_num";

    /**
     * 查询所有符合条件的数据
     *
     * @param bankVersion
     * @param transStartDate
     * @param transEndDate
     * @return
     */
    public DynamicObjectCollection selectByBankVersionAndAccnoAndTransDateBetween(String bankVersion,
                                                                                  String accno,
                                                                                  Date transStartDate,
                                                                                  Date transEndDate,
                                                                                  String bankLoginId) {
        // Only a null accno drops the account condition. An empty string still adds acc_no.number
        // = "". Both date bounds are inclusive in either branch.
        QFilter[] qFilters = null;
        if (accno != null) {
            qFilters = new QFilter[]{
                    new QFilter("bank_version.number", QCP.equals, bankVersion),
                    new QFilter("acc_no.number", QCP.equals, accno),
                    new QFilter("trans_date", QCP.large_equals, transStartDate),
                    new QFilter("bank_login.number", QCP.equals, bankLoginId),
                    new QFilter("trans_date", QCP.less_equals, transEndDate)
            };
        } else {
            qFilters = new QFilter[]{
                    new QFilter("bank_version.number", QCP.equals, bankVersion),
                    new QFilter("bank_login.number", QCP.equals, bankLoginId),
                    new QFilter("trans_date", QCP.large_equals, transStartDate),
                    new QFilter("trans_date", QCP.less_equals, transEndDate)
            };
        }


        // Rows carry just these four fields, so there is no id or status. Use the load-based
        // finders when those columns are needed.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(ENTITY_NAME,
                "acc_no, trans_date, bank_login, bank_version",
                qFilters);
        return dynamicObjectCollection;
    }

    /**
     * 按ID查询
     *
     * @param id
     * @return
     */
    public DynamicObject selectById(Long id) {
        // Same lookup as findById, but it takes a boxed Long.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                new QFilter[]{new QFilter("id", QCP.equals, id)});
        return dynamicObject;
    }

    /**
     * Central dynamic finder; a null or empty argument drops its condition. Example: accNo "A1"
     * and status 2, all else null, builds "and acc_no.number=? and status=? " with params
     * ["A1","2"]. Trimmed, the text is " acc_no.number=? and status=? ".
     */
    public DynamicObject[] findByComplexCondition(String accNo, String bankVersionID, String bankLoginID, LocalDate startDate, LocalDate endDate, Integer status, String customId) {
        StringBuilder expression = new StringBuilder();
        // Values must be added in the same order their placeholders are appended, because
        // QFilter.of binds them by position.
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(accNo)) {
            expression.append("and acc_no.number=?").append(" ");
            paramsList.add(accNo);
        }
        if (StringUtils.isNotEmpty(bankVersionID)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersionID);
        }
        if (StringUtils.isNotEmpty(bankLoginID)) {
            expression.append("and bank_login.number=?").append(" ");
            paramsList.add(bankLoginID);
        }
        if (startDate != null) {
            expression.append("and trans_date>=?").append(" ");
            // LocalDate bounds are turned into java.util.Date before binding. With both set, the
            // range is inclusive at each end.
            paramsList.add(LocalDateUtil.localDate2Date(startDate));
        }
        if (endDate != null) {
            expression.append("and trans_date<=?").append(" ");
            paramsList.add(LocalDateUtil.localDate2Date(endDate));
        }
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }
        if (status != null) {
            expression.append("and status=?").append(" ");
            // Status is bound as its decimal string, so 2 becomes "2".
            paramsList.add(status.toString());
        }
        String expressionStr = expression.toString();
        // Removes the first three characters, the leading "and"; the space after it stays. When
        // every argument is null or empty, the text stays empty and the parameter array has no
        // elements.
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObjects;
    }

    /**
     * 按bankversionid,transdate,customId查询信息
     *
     * @param bankVersionID
     * @param transDate
     * @param customId
     * @return
     */
    public DynamicObject[] findByBankVersionIDAndTransDateAndCustomId(String bankVersionID, LocalDate transDate, String customId) {
        // Passing transDate as both start and end narrows the range to that single date.
        return findByComplexCondition(null, bankVersionID, null, transDate, transDate, null, customId);
    }

    /**
     * 按status查询
     *
     * @param status
     * @return
     */
    public DynamicObject[] findByStatus(Integer status) {
        // Only the status condition is set, so every task with that status matches.
        return findByComplexCondition(null, null, null, null, null, status, null);
    }

    /**
     * 按bankversionID，bankloginID，transdate查询
     *
     * @param bankVersionID
     * @param bankLoginId
     * @param transDate
     * @return
     */
    public DynamicObject[] findByBankVersionIDAndBankLoginIdAndTransDateAndCustomId(String bankVersionID, String bankLoginId, LocalDate transDate, String customId) {
        // Same single-date pattern as above, with the bank login number added.
        return findByComplexCondition(null, bankVersionID, bankLoginId, transDate, transDate, null, customId);
    }

    /**
     * 按accno，bankversionid，startdate，enddate查询
     *
     * @param accNo
     * @param bankVersionID
     * @param startDate
     * @param endDate
     * @return
     */
    public DynamicObject[] findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersionID, String bankLoginID, LocalDate startDate, LocalDate endDate) {
        // Inclusive date range. Any null or empty argument is left out of the filter.
        return findByComplexCondition(accNo, bankVersionID, bankLoginID, startDate, endDate, null, null);
    }

    /**
     * 按accno,customid查询
     *
     * @param accNo
     * @return
     */
    public DynamicObject[] findByAccNoAndCoustomId(String accNo, String customId) {
        // Filters only on account number and custom_id; either one can be dropped by passing null
        // or empty.
        return findByComplexCondition(accNo, null, null, null, null, null, customId);
    }


    /**
     * Builds the scalar conditions like findByComplexCondition, but status is given as a list. A
     * null or empty list adds no status condition at all.
     */
    public DynamicObject[] findByAccNoAndCoustomIdAndBankVersionAndBankLoginAndStatusList(String accNo, String customId, String bankVersion, String bankLogin, List<Integer> statusArray) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(accNo)) {
            expression.append("and acc_no.number=?").append(" ");
            paramsList.add(accNo);
        }
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);
        }
        if (StringUtils.isNotEmpty(bankLogin)) {
            expression.append("and bank_login.number=?").append(" ");
            paramsList.add(bankLogin);
        }

        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if (statusArray != null && statusArray.size() > 0) {

            // Integers become strings, e.g. [1,3] becomes ["1","3"]. packInOfStrByList then yields
            // "status in ('1','3')", which has no placeholders, so an empty parameter array is
            // passed.
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(this.packInOfStrByList("status", statusList), new Object[0]);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObjects;
    }


    /**
     * Matches trans_date by equality against the date the caller supplies. A null date drops that
     * condition.
     */
    public DynamicObject[] findTodayByCoustomIdAndStatusListAndBankVersionAndTransDate(String customId, List<Integer> statusArray, String bankVersion, LocalDate transDate) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);

        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);

        }
        if (transDate != null) {
            expression.append("and trans_date=?").append(" ");
            paramsList.add(LocalDateUtil.localDate2Date(transDate));
        }

        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if (statusArray != null && statusArray.size() > 0) {

            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(this.packInOfStrByList("status", statusList), new Object[0]);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObjects;
    }


    /**
     * Same pattern with only custom_id and bank version as scalar conditions, plus the optional
     * status list.
     */
    public DynamicObject[] findByCoustomIdAndStatusListAndBankVersion(String customId, List<Integer> statusArray, String bankVersion) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>();
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);

        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);

        }


        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if (statusArray != null && statusArray.size() > 0) {

            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(this.packInOfStrByList("status", statusList), new Object[0]);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObjects;
    }


    /**
     * Adds an optional bank login to the equality-date lookup.
     */
    public DynamicObject[] findTodayByCoustomIdAndStatusListAndBankVersionAndTransDateAndBankLogin(String customId, List<Integer> statusArray, String bankVersion, LocalDate transDate, String bankLogin) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);

        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);

        }
        if (StringUtils.isNotEmpty(bankLogin)) {
            expression.append("and bank_login.number=?").append(" ");
            paramsList.add(bankLogin);

        }
        if (transDate != null) {
            expression.append("and trans_date=?").append(" ");
            paramsList.add(LocalDateUtil.localDate2Date(transDate));
        }

        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if (statusArray != null && statusArray.size() > 0) {

            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            // This method builds the status filter with QCP.in on the string list. The sibling
            // methods use packInOfStrByList instead.
            QFilter filterStatus = new QFilter("status", QCP.in, statusList);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObjects;
    }


    /**
     * 查询所有未上传完成，并且下载完成的任务
     * 根据账号和custom_id进行查询
     *
     * @param accNo
     * @param customId
     * @return
     */
    public DynamicObject[] findUnUploadCompleteTaskByAccNoAndCustomId(String customId,
                                                                      String accNo,
                                                                      String bankVersion,
                                                                      String bankLogin,
                                                                      LocalDate startDate,
                                                                      LocalDate endDate) {
        // Fixed conditions status FINISH and upload_flag in (UN_UPLOAD, UPLOAD_PROCESSING) are
        // combined with the optional criteria. The date range is inclusive.
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }
        if (StringUtils.isNotEmpty(accNo)) {
            expression.append("and acc_no.number=?").append(" ");
            paramsList.add(accNo);
        }
        if (startDate != null) {
            expression.append("and trans_date>=?").append(" ");
            // The LocalDate is converted with localDate2Date, as in findByComplexCondition.
            paramsList.add(LocalDateUtil.localDate2Date(startDate));
        }
        if (endDate != null) {
            expression.append("and trans_date<=?").append(" ");
            paramsList.add(LocalDateUtil.localDate2Date(endDate));
        }

        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);
        }

        if (StringUtils.isNotEmpty(bankLogin)) {
            expression.append("and bank_login.number=?").append(" ");
            paramsList.add(bankLogin);
        }
        // Appended unconditionally, so the expression is never empty here and the trim below
        // always runs. The enum id is bound as a string, matching how status is bound elsewhere.
        expression.append("and status=?").append(" ");
        paramsList.add(String.valueOf(TaskStatusEnum.FINISH.getId()));

        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        // Second filter in the same load call. Upload states are compared as the string forms of
        // the enum ids.
        QFilter filter1 = new QFilter("upload_flag", QCP.in, Arrays.asList(String.valueOf(UploadTaskStatusEnum.UN_UPLOAD.getId()), String.valueOf(UploadTaskStatusEnum.UPLOAD_PROCESSING.getId())));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                new QFilter[]{filter,
                        filter1});
        return dynamicObjects;
    }

    /**
     * 按ID查找
     *
     * @param id
     * @return
     */
    public DynamicObject findById(long id) {
        // Loads one task by primary key with the full column list.
        QFilter filter = new QFilter("id", QCP.equals, id);
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObjects;
    }

    /**
     * 保存
     *
     * @param dynamicObject
     */
    public void save(DynamicObject dynamicObject) {
        // Wraps the single object in an array for the batch save helper.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 批量保存
     *
     * @param dynamicObjects
     */
    public void batchSave(DynamicObject[] dynamicObjects) {
        // Passes the array straight through. Unlike batchUpdate, it has no null or empty check.
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 批量更新
     *
     * @param dynamicObjects
     */
    public void batchUpdate(DynamicObject[] dynamicObjects) {
        // A null or empty array is skipped, so the update helper is only called with at least one
        // object.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    /**
     * update
     *
     * @param dynamicObject
     */
    public void update(DynamicObject dynamicObject) {
        // A null argument does nothing.
        if (dynamicObject != null) {
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 删除
     *
     * @param id
     */
    public void delete(String id) {
        // A null or empty id does nothing. The id is bound as the given string.
        if (!StringUtils.isEmpty(id)) {
            QFilter filter = QFilter.of("id=?", new Object[]{id});
            DeleteServiceHelper.delete(ENTITY_NAME, filter.toArray());
        }
    }

    /**
     * 批量删除
     *
     * @param ids
     */
    public void batchDelete(String[] ids) {
        if (ids != null && ids.length > 0) {
            // Deletes by primary key values, using a type built only from the entity name.
            DynamicObjectType dynamicObjectType = new DynamicObjectType(ENTITY_NAME);
            DeleteServiceHelper.delete(dynamicObjectType, ids);
        }
    }

    /**
     * 判断库里是否存在
     *
     * @param bankVersion
     * @param accno
     * @param transDate
     * @return
     */
    public boolean exitsByBankVersionAndAccnoAndTransDate(String bankVersion, String accno, Date transDate) {
        // All three equality conditions are always applied, whatever the argument values. The date
        // must match trans_date exactly.
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("bank_version.number", QCP.equals, bankVersion),
                new QFilter("acc_no.number", QCP.equals, accno),
                new QFilter("trans_date", QCP.equals, transDate)});
    }


    /**
     * Builds a literal IN clause with each value wrapped in single quotes and joined by commas.
     * For example, "status" with ["1","3"] gives "status in ('1','3')". An empty list gives
     * "status in ()"; the callers here only pass non-empty lists.
     */
    public String packInOfStrByList(String filed, List<String> arrayList) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filed).append(" in (");
        for (int i = 0; i < arrayList.size(); i++) {
            String str = arrayList.get(i);
            stringBuilder.append("'");
            stringBuilder.append(str);
            stringBuilder.append("'");
            if (i < arrayList.size() - 1) {
                stringBuilder.append(",");
            }
        }

        stringBuilder.append(")");
        return stringBuilder.toString();
    }


    /**
     * Loads every task whose custom_id equals accountID, sets custom_id to newAccountID on each,
     * and writes them back in one update call.
     */
    public void update(String accountID, String newAccountID) {
        DynamicObject[] dynamicObject = findOneById(accountID);
        for (DynamicObject dynamicObject1 : dynamicObject) {
            dynamicObject1.set("custom_id", newAccountID);
        }

        SaveServiceHelper.update(dynamicObject);
    }


    /**
     * Matches on custom_id, not the primary key, and returns all matching tasks, which may be none
     * or several.
     */
    public DynamicObject[] findOneById(String customID) {
        QFilter filter = QFilter.of("custom_id=?", new Object[]{customID});
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObject;
    }


}
