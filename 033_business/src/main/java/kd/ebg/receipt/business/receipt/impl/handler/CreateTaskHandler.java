/*
 * Schedules receipt-creation tasks for the current tenant. preJob builds a fresh EBContext with
 * new sequence ids and afterJob destroys it, so subProcess runs between them. subProcess groups
 * the tenant's logins by bank version and works out the business dates. For each enabled bank with
 * logins, a registered receipt module and receipt accounts, it reserves one batch number per date.
 * It then submits one task per login to a pool looked up by handler name, login and tenant:
 * same-day tasks under TODAY_CREATE, or one task per past date under CREATE.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class CreateTaskHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(CreateTaskHandler.class);

    public CreateTaskHandler(String handlerName) {
        super(handlerName);
    }

    @Override
    public boolean preJob() {
        // The tenant id comes from the platform request context; the two fresh sequence ids give
        // this run its own log correlation.
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId)
                .logBizSeqID(Sequence.genSequence())
                .logRequestSeqID(Sequence.genSequence())
                .bizName("receipt").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        BankLoginService bankLoginService = SpringContextUtil.getBean(BankLoginService.class);
        BankVersionService bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        DownloadTaskService receiptDownloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        BankAcntService bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        String customId = RequestContext.get().getTenantId();
        //1.取出开启的银行列表
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("该租户-{}-启用的银行列表为空", customId);
            return;
        }
        //2.取出所有的前置机
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("该租户-{}-未配置前置机", customId);
            return;
        }
        //3.把所有前置机按银行维度分组
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(8);
        // Builds a map from bank version id to a set of login ids. An existing set is reused so
        // logins of one bank accumulate, and the set drops duplicates; for example, logins A and B
        // on version X give X → {A, B}.
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }

        // 默认业务日期为前一天
        LocalDate startDate = LocalDate.now().minusDays(1);
        // Yesterday's date string is used only when the configured period is 1 or less.
        String startDateStr = LocalDateUtil.formatDate(startDate);

        // 获取一次性创建几天的业务日期回单任务
        ReceiptSystemProperties systemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        int createTaskPeriod = systemProperties.getCreateTaskPeriod();
        List<String> createTaskDateList = new ArrayList<>(16);
        // A period above 1 yields that many dates counting back from yesterday; for example, a
        // period of 3 gives today−1, today−2 and today−3. A period of 1, 0 or a negative value
        // falls back to yesterday alone, so the list is never empty.
        if (createTaskPeriod > 1) {
            for (int i = 1; i <= createTaskPeriod; i++) {
                LocalDate transDate = LocalDate.now().minusDays(i);
                String transDateStr = LocalDateUtil.formatDate(transDate);
                createTaskDateList.add(transDateStr);
            }
        } else {
            createTaskDateList.add(startDateStr);
        }
        //4.遍历银行列表
        for (BankListEntity bankListEntity : bankListEntities) {
            // 5.判断开启的银行是否配置前置机,没配置跳过
            String bankVersionId = bankListEntity.getNumber();
            String enable = bankListEntity.getEnable();
            // Only an explicit "0" disables the bank; null or any other value lets it through.
            if (Objects.equals(enable, "0")) {
                logger.info("该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            // Bank versions with no login are skipped before any batch number is reserved.
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            // 6.该银行的所有前置机
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());

            // 7.判断是否开发该银行的回单
            BankVersionMetaInfo versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
            // A null meta info means no receipt bundle is registered for this bank version, so no
            // work is done for it.
            if (Objects.isNull(versionInfo)) {
                logger.info("该租户{}-该银行-{}-还未开发回单模块", customId, bankVersionId);
                continue;
            }

            // 8.判断该银行是否有配置回单账号
            List<BankAcnt> bankAcntList = bankAcntService.selectByCustomIdAndBankVersion(customId, bankVersionId);
            // A bank with no receipt accounts for this tenant gets no batch numbers and no tasks.
            if (bankAcntList.size() == 0) {
                logger.info("该租户{}-该银行-{}-还未配置回单账号", customId, bankVersionId);
                continue;
            }
            // 批次号
            Map<String, String> requestSeqIDMap = Maps.newHashMapWithExpectedSize(16);
            // 9.按业务日期生成批次号并预处理回单信息
            for (String transDateStr : createTaskDateList) {
                // Batch numbers are reserved once per bank and date, before the login loop, so
                // every login of the bank shares one batch for a given date. handleReceiptInfo
                // runs for each date whether this handler is CREATE or TODAY_CREATE.
                LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
                String requestSeqID = receiptDownloadTaskService.getUniqueBatchNoByBankAndDateAndCustomId(bankVersionId, transDate, customId);
                ReceiptCommonAipUtil.handleReceiptInfo(customId, bankVersionId, requestSeqID, transDate);

                // Within one bank the version prefix is constant, so the date alone separates
                // entries, and the map is rebuilt for each bank.
                String mapKey = bankVersionId + transDateStr;
                requestSeqIDMap.put(mapKey, requestSeqID);
            }

            //10.生成回单任务
            EBContext.getContext().setBankVersionID(bankVersionId);
            boolean isSupportTodayReceipt = false;
            String todayRequestSeqID = "";
            //10.1当日回单的处理-只要这家银行还有一个前置机,并且支持当日回单
            boolean isBreak = false;

            // HashSet iteration order is unspecified, so which login's FTP settings decide
            // same-day support is not fixed.
            for (String bankLoginId : bankLoginSet) {
                EBContext.getContext().setBankLoginID(bankLoginId);
                //只执行一次
                if (!isBreak) {
                    //11.判断该银行是否支持当日回单
                    BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
                    // Same-day support is decided once per bank from the first login visited, and
                    // only when this handler runs as TODAY_CREATE; the result then applies to
                    // every login of the bank.
                    if (Objects.equals(ftpProperties.isSupportTodayReceipt(), "true") &&
                            Objects.equals(name, HandlerType.TODAY_CREATE.getName())
                    ) {
                        isSupportTodayReceipt = true;
                    }

                    if (isSupportTodayReceipt) {
                        // A separate batch number is reserved for today and its receipt info
                        // prepared once, shared by the same-day tasks of all logins.
                        todayRequestSeqID = receiptDownloadTaskService.getUniqueBatchNoByBankAndDateAndCustomId(bankVersionId, LocalDate.now(), customId);
                        ReceiptCommonAipUtil.handleReceiptInfo(customId, bankVersionId, todayRequestSeqID, LocalDate.now());
                    }
                    isBreak = true;
                }
                // Builds one same-day task per login, dated today and carrying the shared batch
                // for today.
                if (isSupportTodayReceipt) {
                    logger.info("该租户{}-该银行-{} 支持创建当日回单", customId, bankVersionId);
                    ReceiptHandlerRequest receiptHandlerRequest = new ReceiptHandlerRequest();
                    receiptHandlerRequest.setBankVersion(bankVersionId);
                    receiptHandlerRequest.setBatchSeqId(todayRequestSeqID);
                    receiptHandlerRequest.setTransDate(LocalDateUtil.formatDate(LocalDate.now()));
                    receiptHandlerRequest.setType(name);
                    receiptHandlerRequest.setBankLoginId(bankLoginId);
                    receiptHandlerRequest.setCustomId(customId);
                    // TaskFactory builds the actuator from the request; the pool is looked up by
                    // handler name, login and tenant.
                    TaskActuator task = TaskFactory.getTask(receiptHandlerRequest);
                    EBThreadPools.getThreadPool(name, bankLoginId, customId).submit(task);
                }
                //12.普通回单的处理
                if (Objects.equals(name, HandlerType.CREATE.getName())) {

                    // Under CREATE each login gets one task per business date; for example, two
                    // logins and a period of 3 give six tasks, each with the batch reserved for
                    // its date.
                    for (String transDateStr : createTaskDateList) {
                        String mapKey = bankVersionId + transDateStr;
                        String requestSeqID = requestSeqIDMap.get(mapKey);

                        ReceiptHandlerRequest receiptHandlerRequest = new ReceiptHandlerRequest();
                        receiptHandlerRequest.setBankVersion(bankVersionId);
                        receiptHandlerRequest.setBatchSeqId(requestSeqID);
                        receiptHandlerRequest.setTransDate(transDateStr);
                        receiptHandlerRequest.setType(name);
                        receiptHandlerRequest.setBankLoginId(bankLoginId);
                        receiptHandlerRequest.setCustomId(customId);
                        TaskActuator task = TaskFactory.getTask(receiptHandlerRequest);
                        EBThreadPools.getThreadPool(name, bankLoginId, customId).submit(task);
                    }
                }
            }
        }
        logger.info("创建任务处理完成-{}", customId);
    }

    @Override
    public boolean afterJob() {
        // Clears the context set up in preJob.
        EBContext.destroy();
        return true;
    }
}
