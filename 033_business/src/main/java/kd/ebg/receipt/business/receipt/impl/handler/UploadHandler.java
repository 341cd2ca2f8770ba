package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled upload of receipt files: submits every finished task of the receipt accounts whose
 * files are not all uploaded yet (within the last 365 days), walking banks, logins and accounts
 * like the other handlers.
 */
public class UploadHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(UploadHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private ReceiptDownloadTaskRepository receiptDownloadTaskRepository;

    public UploadHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankLoginService = SpringContextUtil.getBean(BankLoginService.class);
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        receiptDownloadTaskRepository = SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        logger.info("回单上传处理开始");
        String customId = RequestContext.get().getTenantId();
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("上传调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("上传调度-该租户-{}-未配置前置机", customId);
            return;
        }
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(bankLoginList.size());
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }
        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            String enable = bankListEntity.getEnable();
            if (Objects.equals(enable, "0")) {
                logger.info("上传调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("上传调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            LocalDate startDate = LocalDate.now().minusDays(365);
            for (String bankLoginId : bankLoginSet) {
                List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReceipt(
                        bankVersionId, bankLoginId, true);
                if (bankAcntList.size() == 0) {
                    logger.info("上传调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                for (BankAcnt account : bankAcntList) {
                    DynamicObject[] downloadListTasks = receiptDownloadTaskRepository.findUnUploadCompleteTaskByAccNoAndCustomId(customId, account.getAccNo(), startDate, null);
                    logger.info("上传调度-银行版本：{}-账号：{}-未上传完成的回单任务数：{}", bankVersionId, account.getAccNo(), downloadListTasks.length);
                    for (DynamicObject downloadListTask : downloadListTasks) {
                        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                        receiptRequest.setBankVersion(bankVersionId);
                        receiptRequest.setBatchSeqId(downloadListTask.getString("batch_no"));
                        receiptRequest.setTransDate(LocalDateUtil.formatDate(LocalDateUtil.date2LocalDate(downloadListTask.getDate("trans_date"))));
                        receiptRequest.setType(this.name);
                        receiptRequest.setBankLoginId(bankLoginId);
                        receiptRequest.setCustomId(customId);
                        receiptRequest.setTaskId(downloadListTask.getLong("id"));
                        receiptRequest.setAccNo(account.getAccNo());
                        TaskActuator task = TaskFactory.getTask(receiptRequest);
                        EBThreadPools.getThreadPool(this.name, bankLoginId, customId).submit(task);
                    }
                }
            }
        }
        logger.info("回单上传处理完成-{}", customId);
    }
}
