package kd.ebg.receipt.common.framework.services.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptInfoRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Service;

/**
 * 回单下载任务（receipt_download_task）服务，每个任务对应一个账号一个交易日的回单下载
 */
@Service
public class DownloadTaskService {

    private final ReceiptDownloadTaskRepository receiptDownloadTaskRepository;

    public DownloadTaskService(ReceiptDownloadTaskRepository receiptDownloadTaskRepository) {
        this.receiptDownloadTaskRepository = receiptDownloadTaskRepository;
    }

    public DownloadListTask findById(long id) {
        return toDownloadListTask(receiptDownloadTaskRepository.findById(id));
    }

    public List<DownloadListTask> findByStatus(Integer status) {
        // The list queries always return a non-null list, which is empty when the repository
        // yields nothing.
        return toDownloadListTasks(receiptDownloadTaskRepository.findByStatus(status));
    }

    public List<DownloadListTask> findByAccNoAndCoustomIdAndStatusList(String accNo, String customId, List<Integer> statusArray) {
        return toDownloadListTasks(receiptDownloadTaskRepository.findByAccNoAndCoustomIdAndStatusList(accNo, customId, statusArray));
    }

    public List<DownloadListTask> findByCoustomIdAndStatusListAndBankVersion(String customId, List<Integer> statusArray, String bankVersionId) {
        return toDownloadListTasks(receiptDownloadTaskRepository.findByCoustomIdAndStatusListAndBankVersion(customId, statusArray, bankVersionId));
    }

    /**
     * 当日回单任务（todays_flag=1）
     */
    public List<DownloadListTask> findByCoustomIdAndStatusListAndBankVersionAndTransDate(String customId, List<Integer> statusArray,
                                                                                         String bankVersionId, LocalDate transDate) {
        // Delegates to the repository's Today query, so the todays_flag filter lives there rather
        // than in this class.
        return toDownloadListTasks(receiptDownloadTaskRepository
                .findTodayByCoustomIdAndStatusListAndBankVersionAndTransDate(customId, statusArray, bankVersionId, transDate));
    }

    public List<DownloadListTask> findByBankVersionIDAndTransDateAndCustomId(String bankVersionId, LocalDate transDate, String customId) {
        return toDownloadListTasks(receiptDownloadTaskRepository.findByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId));
    }

    public List<DownloadListTask> findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersionId,
                                                                                 LocalDate startDate, LocalDate endDate) {
        return toDownloadListTasks(receiptDownloadTaskRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, startDate, endDate));
    }

    /**
     * 同一租户、同一银行、同一交易日的回单任务共用一个批次号：
     * 已有任务或回单汇总信息时沿用其批次号，否则生成新的批次号
     */
    public String getUniqueBatchNoByBankAndDateAndCustomId(String bankVersionId, LocalDate transDate, String customId) {
        List<DownloadListTask> tasks = findByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId);
        // The first task whose batch number is not blank wins and is returned trimmed. For
        // example, tasks holding "  " and " B7 " give "B7", with the blank one skipped.
        for (DownloadListTask task : tasks) {
            if (!EBGStringUtils.isEmpty(task.getBatchNo()) && !EBGStringUtils.isEmpty(task.getBatchNo().trim())) {
                return task.getBatchNo().trim();
            }
        }
        // The summary repository is looked up from the Spring context here rather than injected.
        // It is consulted only when no task carries a batch number.
        ReceiptInfoRepository receiptInfoRepository = SpringContextUtil.getBean(ReceiptInfoRepository.class);
        EBCReceiptInfo receiptInfo = receiptInfoRepository.findByCustomIdAndTransDateAndBankVersionId(customId, transDate, bankVersionId);
        if (receiptInfo != null && !EBGStringUtils.isEmpty(receiptInfo.getBatchNo()) && !EBGStringUtils.isEmpty(receiptInfo.getBatchNo().trim())) {
            return receiptInfo.getBatchNo().trim();
        }
        // A fresh number is not stored by this method. Unless the caller saves it on a task or
        // summary, the next call for the same key returns a different new number.
        return Sequence.genSequence();
    }

    public void save(DownloadListTask task) {
        // Passing null makes packDownloadListTask build a new row with createtime set. Any id on
        // the task is not copied onto that row.
        receiptDownloadTaskRepository.save(packDownloadListTask(null, task));
    }

    public void update(DownloadListTask task) {
        // The stored row is reloaded so that fields this class does not map are kept. If no row
        // has that id, the load gives null and packDownloadListTask then builds a new row, just as
        // save would.
        DynamicObject dynamicObject = receiptDownloadTaskRepository.findById(task.getId());
        receiptDownloadTaskRepository.update(packDownloadListTask(dynamicObject, task));
    }

    private List<DownloadListTask> toDownloadListTasks(DynamicObject[] dynamicObjects) {
        List<DownloadListTask> tasks = new ArrayList<>(16);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                tasks.add(toDownloadListTask(dynamicObject));
            }
        }
        return tasks;
    }

    private DownloadListTask toDownloadListTask(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        DownloadListTask task = new DownloadListTask();
        task.setId(dynamicObject.getLong("id"));
        // The task keeps the referenced records' numbers, which packDownloadListTask later passes
        // to the repositories to find those records again.
        task.setBankLoginId(dynamicObject.getString("bank_login.number"));//银行登录信息
        task.setBankVersionId(dynamicObject.getString("bank_version.number"));//银行版本
        task.setAccNo(dynamicObject.getString("acc_no.number"));//银行账号
        task.setBatchNo(dynamicObject.getString("batch_no"));//批次号
        task.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));//交易日
        // Status must be stored as an integer string. Surrounding spaces are trimmed, but an empty
        // or non-numeric value makes parseInt throw, which aborts the whole list mapping.
        task.setStatus(Integer.parseInt(dynamicObject.getString("status").trim()));//回单获取状态
        Date completeTime = dynamicObject.getDate("complete_time");//回单获取时间
        // Without a complete time, the model's field is left at its default instead of being
        // converted.
        if (completeTime != null) {
            task.setCompleteTime(LocalDateUtil.date2LocalDateTime(completeTime));
        }
        task.setExpmsg(dynamicObject.getString("exp_msg"));
        task.setRedo(dynamicObject.getInt("redo"));
        String uploadFlag = dynamicObject.getString("upload_flag");//上传标识
        // A blank upload flag leaves the model's flag unset, while a value such as " 2 " becomes
        // 2.
        if (!EBGStringUtils.isEmpty(uploadFlag) && !EBGStringUtils.isEmpty(uploadFlag.trim())) {
            task.setUploadFlag(Integer.parseInt(uploadFlag.trim()));
        }
        task.setCustomNo(dynamicObject.getString("custom_id"));//客户号
        task.setReceiptNum(dynamicObject.getInt("receipt_num"));//回单条数
        task.setTxDetailNum(dynamicObject.getInt("detail_num"));//交易明细条数
        task.setTodaysFlag(dynamicObject.getInt("todays_flag"));//当日回单标识
        task.setDetailFlag(dynamicObject.getInt("detail_flag"));//交易明细下载状态
        task.setDefectType(dynamicObject.getString("defect_type"));//缺陷类型
        return task;
    }

    /**
     * dynamicObject 为空时新建任务，否则用 task 的值覆盖已有任务
     */
    private DynamicObject packDownloadListTask(DynamicObject dynamicObject, DownloadListTask task) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("receipt_download_task");
            // createtime is set only on creation, while modifytime below is refreshed on every
            // save and update.
            dynamicObject.set("createtime", new Date());
        } else {
            // On update the id comes from the task, which keeps the reloaded row bound to the same
            // record.
            dynamicObject.set("id", task.getId());
        }
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(task.getCompleteTime()));
        dynamicObject.set("exp_msg", task.getExpmsg());
        dynamicObject.set("upload_flag", task.getUploadFlag());

        // Bank login and account are resolved by number together with the task's customer id,
        // while the bank version is resolved by its id alone. Whatever the repositories return is
        // stored as the reference.
        BankLoginRepository bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);
        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(task.getBankLoginId());
        bankLoginKey.setCustomId(task.getCustomNo());
        dynamicObject.set("bank_login", bankLoginRepository.findDynamicByIdAndCustomId(bankLoginKey));

        BankVersionRepository bankVersionRepository = SpringContextUtil.getBean(BankVersionRepository.class);
        dynamicObject.set("bank_version", bankVersionRepository.loadDynamicObjectByBankVersionID(task.getBankVersionId()));

        BankAcntRepository bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
        dynamicObject.set("acc_no", bankAcntRepository.findDataByAccNoAndCustomId(task.getAccNo(), task.getCustomNo()));

        dynamicObject.set("batch_no", task.getBatchNo());
        dynamicObject.set("trans_date", LocalDateUtil.localDate2Date(task.getTransDate()));
        dynamicObject.set("status", task.getStatus());
        dynamicObject.set("redo", task.getRedo());
        dynamicObject.set("custom_id", task.getCustomNo());
        dynamicObject.set("receipt_num", task.getReceiptNum());
        dynamicObject.set("detail_num", task.getTxDetailNum());
        dynamicObject.set("todays_flag", task.getTodaysFlag());
        dynamicObject.set("detail_flag", task.getDetailFlag());
        dynamicObject.set("defect_type", task.getDefectType());
        return dynamicObject;
    }
}
