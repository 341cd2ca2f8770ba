/*
 * Reads and writes receipt download task records of the "receipt_download_task" entity through the
 * platform's query, load, save and delete helpers. Most finders build an AND-joined expression
 * with "?" placeholders from whichever arguments are non-empty. They keep a parameter list in the
 * same order, strip the leading "and", and load the matching rows with the shared field list.
 * Several public finders delegate to findByComplexCondition with some arguments set to null.
 * Status sets become an "in" filter, mostly through packInOfStrByList, and are passed along with
 * the main filter; the class keeps no mutable state of its own.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
 * 回单下载任务仓储类
 */

@Component
public class ReceiptDownloadTaskRepository {
    /**
     * Entity key used by every query, load, exists and delete call in this class.
     */
    private static final String ENTITY_NAME = "receipt_download_task";

    /**
     * Field list loaded by most finders; the ".number" entries read the number of the referenced
     * bank login, account and bank version. Editing it changes which properties callers can read
     * on returned objects, while selectById and the query below use their own shorter lists.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,bank_login.number,acc_no.number,bank_version.number,batch_no,trans_date,status,complete_time," +
            "exp_msg,redo,receipt_num,detail_num,custom_id,todays_flag,modifytime,createtime,match_num," +
            "upload_num,upload_flag,detail_flag,defect_type,suggestion";

    /**
     * 根据银企云版本号、银企云账号、交易时间获取对象
     */
    public DynamicObjectCollection selectByBankVersionAndAccnoAndTransDateBetween(String bankVersion, String accno, Date transStartDate, Date transEndDate) {
        // Returns only the four reference fields rather than SELECT_ALL_PROPERTIES; both date
        // bounds are inclusive and all four filters must match.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(ENTITY_NAME,
                "acc_no, trans_date, bank_login, bank_version",
                new QFilter[]{new QFilter("bank_version.number", "=", bankVersion),
                        new QFilter("acc_no.number", "=", accno),
                        new QFilter("trans_date", ">=", transStartDate),
                        new QFilter("trans_date", "<=", transEndDate)});
        return dynamicObjectCollection;
    }


    /**
     * 根据id获取对象
     */
    public DynamicObject selectById(Long id) {
        // Loads one task by primary key with its own narrower field list, so fields such as
        // receipt_num or batch_no are not loaded here; findById loads the full list.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                "acc_no, trans_date, bank_login, bank_version,bank_login.number,custom_id, status, redo, exp_msg, complete_time, upload_flag,detail_flag,defect_type",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 根据复杂条件查询
     */
    public DynamicObject[] findByComplexCondition(String accNo, String bankVersionID, String bankLoginID, LocalDate startDate, LocalDate endDate, Integer status, String customId) {
        // Each clause begins with "and " and ends with a space, and its value is added to
        // paramsList in the same step, so the i-th "?" always lines up with the i-th parameter.
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);

        // A null or empty string adds no clause, so that field is simply not filtered on.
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
            // The LocalDate is converted to a Date before binding; start and end are both
            // inclusive bounds, and either may be null to leave that side open.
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
            // status is bound as its decimal text, for example 2 becomes "2", the same string form
            // the other status filters in this class use.
            paramsList.add(status.toString());
        }


        String expressionStr = expression.toString();
        // 去掉开头的 "and"
        if (!StringUtils.isEmpty(expressionStr)) {
            // For example accNo "A" and status 2 give "and acc_no.number=? and status=? ", which
            // becomes " acc_no.number=? and status=? " with parameters ["A", "2"]; the guard skips
            // the cut when no argument added a clause.
            expressionStr = expression.toString().substring(3);
        }
        // Parameters are matched to placeholders by position, so reordering the appends above
        // without reordering the adds would bind values to the wrong fields.
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObjects;
    }

    /**
     * 根据银企云版本号、交易日期、custom_id查询
     */
    public DynamicObject[] findByBankVersionIDAndTransDateAndCustomId(String bankVersionID, LocalDate transDate, String customId) {
        // Passing transDate as both start and end narrows the inclusive range to that one day.
        return findByComplexCondition(null, bankVersionID, null, transDate, transDate, null, customId);
    }

    /**
     * Delegates with only status set, so every task in that status is returned whatever its
     * account, version or customer.
     */
    public DynamicObject[] findByStatus(Integer status) {
        return findByComplexCondition(null, null, null, null, null, status, null);
    }

    /**
     * 根据银企云版本号、银企云登陆ID、交易日期、custom_id查询
     */
    public DynamicObject[] findByBankVersionIDAndBankLoginIdAndTransDateAndCustomId(String bankVersionID, String bankLoginId, LocalDate transDate, String customId) {
        // Same single-day range as above, with the bank login number added as a further condition.
        return findByComplexCondition(null, bankVersionID, bankLoginId, transDate, transDate, null, customId);
    }

    /**
     * 根据银行账号、银企云版本号、交易日期查询
     *
     * @param startDate     起始日期
     * @param endDate       结束日期
     */
    public DynamicObject[] findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersionID, LocalDate startDate, LocalDate endDate) {
        return findByComplexCondition(accNo, bankVersionID, null, startDate, endDate, null, null);
    }

    /**
     * Matches on account number and custom_id only; an empty value for either leaves that field
     * unfiltered.
     */
    public DynamicObject[] findByAccNoAndCoustomId(String accNo, String customId) {
        return findByComplexCondition(accNo, null, null, null, null, null, customId);
    }

    /**
     * Builds account and custom_id clauses the same way as findByComplexCondition, then handles
     * the status set as a separate "in" filter.
     */
    public DynamicObject[] findByAccNoAndCoustomIdAndStatusList(String accNo, String customId, List<Integer> statusArray) {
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

        String expressionStr = expression.toString();
        if (!StringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());

        // A null or empty list means any status; otherwise each Integer is turned into text and
        // inlined by packInOfStrByList, e.g. [1, 3] gives "status in ('1','3')", and both filters
        // are passed together to the load.
        if (statusArray != null && statusArray.size() > 0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o))
                    .collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(packInOfStrByList("status", statusList));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObjects;
    }

    /**
     * Limited to rows whose todays_flag is "1", in addition to the optional custom_id, version and
     * exact transaction date.
     */
    public DynamicObject[] findTodayByCoustomIdAndStatusListAndBankVersionAndTransDate(String customId, List<Integer> statusArray, String bankVersion, LocalDate transDate) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);

        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }

        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);
        }

        if (transDate != null) {
            // Uses equality, not a range, so only tasks stored with exactly this converted Date
            // match.
            expression.append("and trans_date=?").append(" ");
            paramsList.add(LocalDateUtil.localDate2Date(transDate));
        }

        // This clause is added unconditionally, so the expression is never empty here and the
        // leading "and" is always cut.
        expression.append("and todays_flag=?").append(" ");
        paramsList.add("1");

        String expressionStr = expression.toString();
        if (!StringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());

        if (statusArray != null && statusArray.size() > 0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o))
                    .collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(packInOfStrByList("status", statusList));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObjects;
    }

    /**
     * Same pattern as the finder above but without the date and todays_flag conditions.
     */
    public DynamicObject[] findByCoustomIdAndStatusListAndBankVersion(String customId, List<Integer> statusArray, String bankVersion) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>();

        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }

        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);
        }

        String expressionStr = expression.toString();
        if (!StringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());

        if (statusArray != null && statusArray.size() > 0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o))
                    .collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(packInOfStrByList("status", statusList));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObjects;
    }

    /**
     * Adds optional bank login number and exact transaction date; todays_flag is not checked here.
     */
    public DynamicObject[] findTodayByCoustomIdAndStatusListAndBankVersionAndTransDateAndBankLogin(String customId, List<Integer> statusArray, String bankVersion, LocalDate transDate, String bankLogin) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);

        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(" ");
            paramsList.add(customId);
        }

        if (StringUtils.isNotEmpty(customId)) {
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
        if (!StringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());

        if (statusArray != null && statusArray.size() > 0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o))
                    .collect(Collectors.toList());
            // Builds the status "in" filter directly from the string list with the QFilter
            // constructor instead of going through packInOfStrByList.
            QFilter filterStatus = new QFilter("status", "in", statusList);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filterStatus});
            return dynamicObjects;
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObjects;
    }

    /**
     * 根据银企云版本、customId、日期区间查询，按回单数量逆序
     */
    public DynamicObject[] findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String bankVersion, String customId, LocalDate startDate, LocalDate endDate) {
        // Clauses are added in the same way as findByComplexCondition, but only for version, date
        // range and custom_id.
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);

        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(" ");
            paramsList.add(bankVersion);
        }

        if (startDate != null) {
            expression.append("and trans_date>=?").append(" ");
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

        String expressionStr = expression.toString();
        if (!StringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        // Rows come back sorted by receipt_num from largest to smallest, so the task with the most
        // receipts is first.
        String orderBy = "receipt_num desc";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray(), orderBy);
        return dynamicObjects;
    }

    /**
     * Finds finished tasks whose upload is not done: status must equal FINISH and upload_flag must
     * be UN_UPLOAD or UPLOAD_PROCESSING, plus optional customer, account and inclusive date range.
     */
    public DynamicObject[] findUnUploadCompleteTaskByAccNoAndCustomId(String customId, String accNo, LocalDate startDate, LocalDate endDate) {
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
            paramsList.add(LocalDateUtil.localDate2Date(startDate));
        }
        if (endDate != null) {
            expression.append("and trans_date<=?").append(" ");
            paramsList.add(LocalDateUtil.localDate2Date(endDate));
        }
        // The status clause is unconditional, so the expression always has content before the cut
        // below.
        expression.append("and status=?").append(" ");
        paramsList.add(String.valueOf(TaskStatusEnum.FINISH.getId()));
        String expressionStr = expression.toString();
        if (!StringUtils.isEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        // Upload states are compared as their id text, matching the string form used for status.
        QFilter filter1 = new QFilter("upload_flag", "in", Arrays.asList(String.valueOf(UploadTaskStatusEnum.UN_UPLOAD.getId()), String.valueOf(UploadTaskStatusEnum.UPLOAD_PROCESSING.getId())));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                new QFilter[]{filter,filter1});
        return dynamicObjects;
    }

    /**
     * Unlike selectById this loads SELECT_ALL_PROPERTIES and takes a primitive long, so a null id
     * cannot reach the filter.
     */
    public DynamicObject findById(long id) {
        QFilter filter = new QFilter("id", "=",id);
        DynamicObject dynamicObjects =  BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        return dynamicObjects;
    }

    /**
     * 新增保存
     */
    public void save(DynamicObject dynamicObject) {
        // Wraps the single object in a one-element array for the platform save call.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 批量保存
     */
    public void batchSave(DynamicObject[] dynamicObjects) {
        // Passes the whole array to one platform save call.
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Skips the platform call when given null or an empty array.
     */
    public void batchUpdate(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    /**
     * 单条更新
     */
    public void update(DynamicObject dynamicObject) {
        // A null object is ignored rather than passed to the update helper.
        if (dynamicObject != null) {
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 单条删除
     */
    public void delete(String id) {
        // Null or empty ids are ignored; otherwise rows whose id equals the string are deleted
        // through a parameterised filter.
        if (!StringUtils.isEmpty(id)) {
            QFilter filter = QFilter.of("id=?", new Object[]{id});
            DeleteServiceHelper.delete(ENTITY_NAME, filter.toArray());
        }
    }

    /**
     * 批量删除
     */
    public void batchDelete(String[] ids) {
        // Deletes by primary keys using an entity type built from ENTITY_NAME; null or empty input
        // does nothing.
        if (ids != null && ids.length > 0) {
            DynamicObjectType dynamicObjectType = new DynamicObjectType(ENTITY_NAME);
            DeleteServiceHelper.delete(dynamicObjectType, ids);
        }
    }

    /**
     * True when at least one task has this version number, account number and a trans_date equal
     * to the given Date.
     */
    public boolean exitsByBankVersionAndAccnoAndTransDate(String bankVersion, String accno, Date transDate) {
        return QueryServiceHelper.exists(ENTITY_NAME,
                new QFilter[]{new QFilter("bank_version.number", "=", bankVersion),
                        new QFilter("acc_no.number", "=", accno),
                        new QFilter("trans_date","=", transDate)});
    }

    /**
     * Writes each value between single quotes as literal text rather than binding it as a
     * parameter, with commas between items and none after the last; every caller in this class
     * passes a non-empty list.
     */
    public String packInOfStrByList(String filed, List<String> arrayList){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filed).append(" in (");
        for (int i = 0; i < arrayList.size(); i++) {
            String str = arrayList.get(i);
            stringBuilder.append("'");
            stringBuilder.append(str);
            stringBuilder.append("'");
            if(i < arrayList.size() - 1){
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Moves every task whose custom_id equals accountID to newAccountID: it loads them through
     * findOneById, sets the field on each in memory, then writes them back in one update call.
     */
    public void update(String accountID, String newAccountID) {
        DynamicObject[] dynamicObject = findOneById(accountID);
        for (DynamicObject dynamicObject1 : dynamicObject){
            dynamicObject1.set("custom_id",newAccountID);
        }
        SaveServiceHelper.update(dynamicObject);

    }

    /**
     * Matches on custom_id rather than the primary key and returns every task with that value.
     */
    public DynamicObject[] findOneById(String customID) {
        QFilter filter = QFilter.of("custom_id=?", new Object[]{customID});
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObject;
    }

}
