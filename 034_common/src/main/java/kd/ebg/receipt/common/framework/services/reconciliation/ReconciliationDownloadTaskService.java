/*
 * Converts reconciliation download task records (the "reconcilia_download_task" entity, held as
 * DynamicObject) to and from ReconciliationInfo models, and plans which new task records a date
 * range still needs. Each query passes its criteria to ReconciliationDownloadTaskRepository and
 * maps every returned record through toReceiptDownloadTaskInfo. save and update go the other way
 * through packDetailInfo, which looks up the bank login, bank version and, when needed, account
 * records through repositories taken from the Spring context. buildReceiptTaskDynamicObjects reads
 * the existing tasks for an account and appends unsaved task objects to a caller's list, one per
 * missing day or, when the login's configuration asks for it, one per missing month. The account
 * field is read or written only when RequestContextUtils.isAccNoOfReconciliationByBank is true for
 * the bank version.
 */
package kd.ebg.receipt.common.framework.services.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankReconciliationProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so the task repository arrives through the constructor rather
 * than from SpringContextUtil.
 */
@Service
public class ReconciliationDownloadTaskService {
    /**
     * All task-record lookups and writes go through this repository. The other repositories used
     * by packDetailInfo are fetched from the Spring context on every call instead.
     */
    private final ReconciliationDownloadTaskRepository reconciliationDownloadTaskRepository;

    public ReconciliationDownloadTaskService(ReconciliationDownloadTaskRepository reconciliationDownloadTaskRepository) {
        this.reconciliationDownloadTaskRepository = reconciliationDownloadTaskRepository;
    }

    /**
     * Returns the tasks for one account, bank version and login whose dates fall in the range;
     * whether the bounds are inclusive is decided by the repository. A null array from the
     * repository gives an empty list, so callers never receive null.
     */
    public List<ReconciliationInfo> findByAccNoAndBankVersionIDAndTransDateBetween(
            String accNo,
            String bankVersionID,
            String bankLoginID,
            LocalDate startDate,
            LocalDate endDate
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = reconciliationDownloadTaskRepository.findByAccNoAndBankVersionIDAndTransDateBetween(
                accNo, bankVersionID, bankLoginID, startDate, endDate
        );
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }

    /**
     * Returns null when the repository finds no record, because toReceiptDownloadTaskInfo maps a
     * null record to null; callers must check the result.
     */
    public ReconciliationInfo findById(
            long id
    ) {
        DynamicObject dynamicObject = reconciliationDownloadTaskRepository.findById(id);
        ReconciliationInfo task = toReceiptDownloadTaskInfo(dynamicObject);
        return task;
    }

    /**
     * startDate is passed to the repository as the single transaction date to match, not as the
     * start of a range.
     */
    public List<ReconciliationInfo> findByBankVersionIDAndTransDateAndCustomId(
            String bankVersionID,
            LocalDate startDate,
            String customId
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = reconciliationDownloadTaskRepository.findByBankVersionIDAndTransDateAndCustomId(
                bankVersionID,
                startDate,
                customId
        );
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }

    /**
     * Narrows by account, customer, bank version, login and any of the given status codes. It
     * follows the same pattern as the other finders: a null array becomes an empty list.
     */
    public List<ReconciliationInfo> findByAccNoAndCoustomIdAndBankVersionAndBankLoginAndStatusList(
            String accNo,
            String customId,
            String bankVersion,
            String bankLogin,
            List<Integer> statusArray
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects =
                reconciliationDownloadTaskRepository
                        .findByAccNoAndCoustomIdAndBankVersionAndBankLoginAndStatusList(
                                accNo,
                                customId,
                                bankVersion,
                                bankLogin,
                                statusArray
                        );
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }

    /**
     * Delegates to the repository method whose name starts with findToday, so which records count
     * as today is decided there, not here.
     */
    public List<ReconciliationInfo> findByCoustomIdAndStatusListAndBankVersionAndTransDate(
            String customId,
            List<Integer> statusArray,
            String bankVersionId,
            LocalDate transDate
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = reconciliationDownloadTaskRepository
                .findTodayByCoustomIdAndStatusListAndBankVersionAndTransDate(

                        customId,
                        statusArray,
                        bankVersionId,
                        transDate
                );
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }

    /**
     * Same mapping as the other finders, with no transaction-date filter, so all matching tasks
     * for the bank version are returned.
     */
    public List<ReconciliationInfo> findByCoustomIdAndStatusListAndBankVersion(
            String customId,
            List<Integer> statusArray,
            String bankVersionId
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>();
        DynamicObject[] dynamicObjects = reconciliationDownloadTaskRepository
                .findByCoustomIdAndStatusListAndBankVersion(
                        customId,
                        statusArray,
                        bankVersionId
                );
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }

    /**
     * Like findByCoustomIdAndStatusListAndBankVersionAndTransDate, but the query is also
     * restricted to one bank login.
     */
    public List<ReconciliationInfo> findTodayByCoustomIdAndStatusListAndBankVersionAndTransDateAndBankLogin(
            String customId,
            List<Integer> statusArray,
            String bankVersionId,
            LocalDate transDate,
            String bankLogin
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = reconciliationDownloadTaskRepository
                .findTodayByCoustomIdAndStatusListAndBankVersionAndTransDateAndBankLogin(

                        customId,
                        statusArray,
                        bankVersionId,
                        transDate,
                        bankLogin
                );

        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }


    /**
     * Maps every task with the given status code; an empty repository result gives an empty list.
     */
    public List<ReconciliationInfo> findByStatus(
            Integer status
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = reconciliationDownloadTaskRepository
                .findByStatus(status);
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }


    /**
     * Selection of "un-uploaded" tasks is done by the repository query; this method only converts
     * the records it returns.
     */
    public List<ReconciliationInfo> findUnUploadCompleteTaskByAccNoAndCustomId(
            String customId,
            String accNo,
            String bankVersion,
            String bankLogin,
            LocalDate startDate,
            LocalDate endDate
    ) {
        List<ReconciliationInfo> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects =
                reconciliationDownloadTaskRepository.findUnUploadCompleteTaskByAccNoAndCustomId(
                        customId,
                        accNo,
                        bankVersion,
                        bankLogin,
                        startDate,
                        endDate
                );
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
            }
        }
        return detailInfos;
    }

    /**
     * packDetailInfo is given no record, so it creates a new entity with createtime set to now;
     * the id held in the model is not copied onto it.
     */
    public void save(
            ReconciliationInfo receiptDownloadTaskEntity
    ) {
        DynamicObject dynamicObject = packDetailInfo(null, receiptDownloadTaskEntity);
        reconciliationDownloadTaskRepository.save(dynamicObject);
    }

    /**
     * The model's id should refer to an existing record. The stored record is loaded first so that
     * fields packDetailInfo does not touch, such as createtime, keep their stored values. If
     * nothing is found, packDetailInfo builds a fresh entity without the id instead.
     */
    public void update(
            ReconciliationInfo receiptDownloadTaskEntity
    ) {
        DynamicObject dynamicObject =
                reconciliationDownloadTaskRepository.findById(receiptDownloadTaskEntity.getId());
        dynamicObject = packDetailInfo(dynamicObject, receiptDownloadTaskEntity);
        reconciliationDownloadTaskRepository.update(dynamicObject);
    }

    //获取 reconcilia_download_task 接口核心
    private ReconciliationInfo toReceiptDownloadTaskInfo(
            DynamicObject dynamicObject
    ) {
        // A null record maps to null, which is what findById passes on to its callers.
        if (dynamicObject == null) {
            return null;
        }
        ReconciliationInfo receiptDownloadTask = new ReconciliationInfo();
        receiptDownloadTask.setId(dynamicObject.getLong("id"));
        // Reference fields are read through their "number" property, so the model holds business
        // numbers rather than internal ids.
        receiptDownloadTask.setBankLoginId(dynamicObject.getString("bank_login.number"));//银行登录信息
        receiptDownloadTask.setBankVersionId(dynamicObject.getString("bank_version.number"));//银行版本
        // For bank versions not keyed by account, accNo is left unset on the model.
        if (RequestContextUtils.isAccNoOfReconciliationByBank(receiptDownloadTask.getBankVersionId())) {
            receiptDownloadTask.setAccNo(dynamicObject.getString("acc_no.number"));//银行账号
        }
        receiptDownloadTask.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));//交易日
        // status must hold a numeric string; an empty or non-numeric value makes parseInt throw
        // NumberFormatException.
        receiptDownloadTask.setStatus(Integer.parseInt(dynamicObject.getString("status")));//回单获取状态
        receiptDownloadTask.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));//修改时间
        receiptDownloadTask.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));//创建时间
        // complete_time can be empty, so it is converted only when present and the model's field
        // otherwise stays unset.
        Date completeTime = dynamicObject.getDate("complete_time");//回单获取时间
        if (completeTime != null) {
            receiptDownloadTask.setCompleteTime(LocalDateUtil.date2LocalDateTime(completeTime));
        }
        receiptDownloadTask.setExpmsg(dynamicObject.getString("exp_msg"));
        int redo = dynamicObject.getInt("redo");
        receiptDownloadTask.setRedo(redo);
        String uploadFlag = dynamicObject.getString("upload_flag");//上传标识
        // An empty upload_flag leaves the model's flag unset instead of making parseInt fail.
        if (!EBGStringUtils.isEmpty(uploadFlag)) {
            receiptDownloadTask.setUploadFlag(Integer.parseInt(uploadFlag));
        }
        receiptDownloadTask.setCustomNo(dynamicObject.getString("custom_id"));//客户号
        int uploadNum = dynamicObject.getInt("upload_num");//上传成功数"
        receiptDownloadTask.setUploadNum(uploadNum);
        int reconciliationNum = dynamicObject.getInt("reconcilia_num");//回单条数"
        receiptDownloadTask.setReconciliationNum(reconciliationNum);
        return receiptDownloadTask;
    }

    //核心实体类 DynamicObject 封装ReconciliationInfo
    private DynamicObject packDetailInfo(
            DynamicObject dynamicObject,
            ReconciliationInfo info
    ) {
        // With no existing record, a new entity is created and createtime is set only here, so
        // updates never overwrite the original creation time.
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("reconcilia_download_task");
            dynamicObject.set("createtime", new Date());
        } else {
            // On update, the id is copied back from the model onto the loaded record.
            dynamicObject.set("id", info.getId());
        }
        // modifytime is refreshed on every save and update.
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(info.getCompleteTime()));
        dynamicObject.set("exp_msg", info.getExpmsg());
        dynamicObject.set("upload_flag", info.getUploadFlag());

        // The login record is looked up by login number and customer number together, and whatever
        // the lookup returns is stored as the reference.
        BankLoginRepository bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);
        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(info.getBankLoginId());
        bankLoginKey.setCustomId(info.getCustomNo());
        DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(bankLoginKey);
        dynamicObject.set("bank_login", bankLogin);


        BankVersionRepository bankVersionRepository = SpringContextUtil.getBean(BankVersionRepository.class);
        DynamicObject bankVersion = bankVersionRepository.loadDynamicObjectByBankVersionID(info.getBankVersionId());
        dynamicObject.set("bank_version", bankVersion);

        // Only account-keyed bank versions have acc_no written. For other versions the field keeps
        // its loaded value on update and stays unset on a new record.
        if (RequestContextUtils.isAccNoOfReconciliationByBank(info.getBankVersionId())) {
            BankAcntRepository bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
            DynamicObject bankAcct = bankAcntRepository.findDataByAccNoAndCustomId(info.getAccNo(), info.getCustomNo());
            dynamicObject.set("acc_no", bankAcct);
        }

        Date transDate = LocalDateUtil.localDate2Date(info.getTransDate());
        dynamicObject.set("trans_date", transDate);
        dynamicObject.set("status", info.getStatus());
        // getRedo() must not be null here, since toString is called on it before storing.
        dynamicObject.set("redo", info.getRedo().toString());
        dynamicObject.set("custom_id", info.getCustomNo());
        dynamicObject.set("upload_num", info.getUploadNum());
        dynamicObject.set("reconcilia_num", info.getReconciliationNum());
        return dynamicObject;
    }


    public void buildReceiptTaskDynamicObjects(
            List<DynamicObject> newTaskList,
            String bankVersion,
            LocalDate startDate,
            LocalDate endDate,
            DynamicObject accnoDynamicObject,
            String customID

    ) {
        buildReceiptTaskDynamicObjects(newTaskList, bankVersion, startDate, endDate, accnoDynamicObject, customID, null);
    }

    public void buildReceiptTaskDynamicObjects(
            List<DynamicObject> newTaskList,
            String bankVersion,
            LocalDate startDate,
            LocalDate endDate,
            DynamicObject accnoDynamicObject,
            String customID,
            Map<LocalDate, String> needUpdReceiptInfoMap
    ) {
        // For bank versions not keyed by account, accNo stays null and is passed to the
        // existing-task query that way.
        String accNo = null;
        if (RequestContextUtils.isAccNoOfReconciliationByBank(bankVersion)) {
            accNo = accnoDynamicObject.getString("number");
        }
        // The login number taken from the account's bank_login reference drives both the
        // existing-task query and the configuration lookup below.
        String bankLoginId = accnoDynamicObject.getString("bank_login.number");
        // The lower bound is moved back to the first day of startDate's month; for example, a
        // start on the 15th queries from the 1st. This lets month mode see an existing task dated
        // the 1st even when the range starts mid-month.
        DynamicObjectCollection tasks = reconciliationDownloadTaskRepository
                .selectByBankVersionAndAccnoAndTransDateBetween(
                        bankVersion,
                        accNo,
                        LocalDateUtil.localDate2Date(startDate.withDayOfMonth(1)),
                        LocalDateUtil.localDate2Date(endDate),
                        bankLoginId
                );
        // Collects each distinct stored trans_date. contains relies on Date.equals, so a day
        // counts as existing only when the stored value equals exactly the Date that
        // localDate2Date produces for that day.
        List<Date> existTransDates = new ArrayList(16);
        tasks.stream().forEach(t -> {
            Date date1 = t.getDate("trans_date");
            if (!existTransDates.contains(date1)) {
                existTransDates.add(date1);
            }
        });

        // Configuration is resolved per bank login. Only the exact string "true" selects month
        // mode; any other value, including null, falls through to daily tasks.
        BankReconciliationProperties bankBusinessProperties = EBConfigBuilder.getInstance().buildConfig(BankReconciliationProperties.class, bankLoginId);
        if (Objects.equals(bankBusinessProperties.getIsMonthReconciliation(), "true")) {
            //按照月始末方式获取
            Map<String, String> existTransDateMaps = Maps.newHashMapWithExpectedSize(16);
            // Each existing task's date is reduced to a yyyyMM key, so any task in a month marks
            // the whole month as covered; null dates are skipped.
            tasks.stream().forEach(t -> {
                Date date1 = t.getDate("trans_date");
                if (date1 != null) {
                    String dateStr = DateUtil.formatDate(date1, "yyyyMM");
                    if (!existTransDateMaps.containsKey(dateStr)) {
                        existTransDateMaps.put(dateStr, dateStr);
                    }
                }
            });

            // Each month key is completed with "01" and parsed as yyyyMMdd, so a month with no
            // task gets one new task dated its first day.
            List<String> monthsBetweenDate = LocalDateUtil.getMonthsBetweenDate(startDate, endDate);
            for (String month : monthsBetweenDate) {
                if (!existTransDateMaps.containsKey(month)) {
                    Date transDate = DateUtil.string2Date(month + "01", "yyyyMMdd");
                    // The account's "group" reference is passed as the bank version, and
                    // buildReceiptTaskDynamicObject stores it as bank_version and reads its
                    // number.
                    DynamicObject newTask = buildReceiptTaskDynamicObject(
                            (DynamicObject) accnoDynamicObject.get("group"),
                            (DynamicObject) accnoDynamicObject.get("bank_login"),
                            accnoDynamicObject,
                            transDate
                    );
                    newTaskList.add(newTask);
                }

            }

        } else {
            // The loop below runs while i <= days, so both end dates are included; if endDate is
            // before startDate, days is negative and no task is added.
            long days = endDate.toEpochDay() - startDate.toEpochDay();

            LocalDate date;
            Date transDate;
            DynamicObject newTask;

            // For example, a range from the 1st to the 3rd gives days = 2, so i takes 0, 1 and 2,
            // checking three dates.
            for (int i = 0; i <= days; ++i) {
                date = LocalDateUtil.getDayAfter(startDate, i);
                transDate = LocalDateUtil.localDate2Date(date);
                //只保留不在现有记录里的日期
                if (!existTransDates.contains(transDate)) {
                    // The new task is only added to newTaskList, not saved here; the caller must
                    // persist the list.
                    newTask = buildReceiptTaskDynamicObject(
                            (DynamicObject) accnoDynamicObject.get("group"),
                            (DynamicObject) accnoDynamicObject.get("bank_login"),
                            accnoDynamicObject,
                            transDate
                    );
                    newTaskList.add(newTask);
                }
            }
        }


    }

    /**
     * Builds one unsaved task in its starting state: created status, not uploaded, and the same
     * timestamp for createtime and modifytime.
     */
    DynamicObject buildReceiptTaskDynamicObject(
            DynamicObject bankVersion,
            DynamicObject bankLogin,
            DynamicObject accNo,
            Date transDate
    ) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("reconcilia_download_task");
        dataEntity.set("bank_version", bankVersion);
        dataEntity.set("bank_login", bankLogin);
        // Whether the account is linked is decided from the number of the passed bank-version
        // record.
        if (RequestContextUtils.isAccNoOfReconciliationByBank(bankVersion.getString("number"))) {
            dataEntity.set("acc_no", accNo);
        }
        dataEntity.set("trans_date", transDate);
        Date date = new Date();
        dataEntity.set("createtime", date);
        dataEntity.set("modifytime", date);
        //默认
        dataEntity.set("status", TaskStatusEnum.CREATE.getId());
        // Upload state starts as not uploaded, and toReceiptDownloadTaskInfo later reads this
        // value back as the upload flag.
        dataEntity.set("upload_flag", UploadTaskStatusEnum.UN_UPLOAD.getId());
        // The customer id comes from the tenant of the current RequestContext, not from the
        // account, so a request context must be set when this runs.
        dataEntity.set("custom_id", RequestContext.get().getTenantId());
        return dataEntity;

    }
}
