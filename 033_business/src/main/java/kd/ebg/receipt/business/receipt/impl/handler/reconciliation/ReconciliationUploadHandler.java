/*
 * Finds reconciliation statement files that still need uploading and hands each one to a thread
 * pool, working for the tenant of the current request. preJob must run first: it looks up the
 * services that subProcess uses and sets the logging context. It also resets records left
 * mid-upload when this node's watch node is missing. subProcess walks the tenant's enabled banks,
 * then each bank's login ids, then each account with reconciliation enabled, and submits one
 * upload task per unfinished record from the last 365 days. afterJob clears the context.
 */
package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.cluster.ClusterManager;
import kd.ebg.receipt.common.core.cluster.SingleNodeIDGetter;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 对账单文件上传调度线程
 */
public class ReconciliationUploadHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationUploadHandler.class);
    /**
     * These four services stay null until preJob assigns them, so subProcess fails if it is called
     * without preJob.
     */
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;
    //此节点存在表示应用正常，否则表示需要恢复
    private static final String APPLICATION_WATCH_NODE="/receipt_application_watch_node:%s";


    /**
     * The name given here is reused in subProcess as the request type and as part of the thread
     * pool key.
     */
    public ReconciliationUploadHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        // The beans are fetched again on every run, not once at construction.
        bankLoginService  = SpringContextUtil.getBean(BankLoginService.class);
        bankVersionService  = SpringContextUtil.getBean(BankVersionService.class);
        bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);

        //设置运行时上下文
        String customId = RequestContext.get().getTenantId();
        // Gives the run the tenant id and two freshly generated sequence ids; afterJob destroys
        // this context.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());

        // Any exception is caught inside this call, so preJob returns true even when recovery
        // fails.
        applicationReSatrtHandle();//服务重启后处理未执行完成的任务状态
        return true;
    }

    /**
     * 重启后将用于处理状态重置，并重新上传
     */
    public void applicationReSatrtHandle() {
        try {
            ClusterManager receiptClusterManager= SpringContextUtil.getBean(ClusterManager.class);
            SingleNodeIDGetter singleNodeIDGetter = SpringContextUtil.getBean( SingleNodeIDGetter.class);
            DownloadListDetailService detailService = SpringContextUtil.getBean(DownloadListDetailService.class);
            String nodeId = singleNodeIDGetter.nodeID();
            String path = String.format(APPLICATION_WATCH_NODE,nodeId);
            // The path is the watch node pattern with this node's id, e.g. id n1 gives
            // /receipt_application_watch_node:n1; a missing node is read as a restart that needs
            // recovery.
            boolean result = receiptClusterManager.checkNodeExist(path);
            if (!result) {
                // Only the processing status is queried; records in any other state keep their
                // status.
                List<Integer> uploadStatus = new ArrayList<>(2);
                // 处理中的重置为未上传
                uploadStatus.add(UploadStatusEnum.UPLOAD_PROCESSING.getId());
                List<DownloadListDetail> jobList = detailService.selectByUploadFlag(uploadStatus);
                jobList.forEach(o -> {
                    // Setting the redo count to 0 and the flag to un-uploaded lets the next
                    // subProcess pick these records up again as fresh work.
                    o.setUploadRedo(0);
                    o.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                });
                detailService.updateAll(jobList);
            }
        }catch(Exception e){
            // Only the message is logged, so statuses stay as they were if the lookup or update
            // fails.
            logger.error("回单应用监听异常：{}",e.getMessage());
        }
    }

    @Override
    public void subProcess() {
        String customId = RequestContext.get().getTenantId();
        logger.info("对账单-文件上传任务处理开始-{}", customId);
        // 0 查询该租户启用的所有银行
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        // A tenant with no banks, or, below, with no bank logins, ends the run after one log line.
        if (bankListEntities.size() == 0) {
            logger.info("对账单-文件上传调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        // 1 查询该租户所有的前置机，先获取该租户可用的银行登录
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("对账单-文件上传调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // 银行->前置机映射
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(bankLoginList.size());
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }
        // 2 循环该租户所启用的银行
        for (BankListEntity bankListEntity : bankListEntities) {
            //获取银行版本
            String bankVersionId = bankListEntity.getNumber();
            //启用状态
            String enable = bankListEntity.getEnable();
            //判断银行对账单激活状态
            if (!RequestContextUtils.isSupportReconciliationOfBankVersion(bankVersionId)) {
                logger.info("对账单下载调度-该租户-{}-该银行未开发对账单模块-{}", customId, bankVersionId);
                continue;
            }
            //判断银行激活状态
            if (Objects.equals(enable, "0")) {
                logger.info("对账单-文件上传调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            // A bank is processed only if it supports reconciliation, its enable value is not "0"
            // (a null enable value passes), and it has at least one login.
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("对账单-文件上传调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            //循环该银行前置机组
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            // Work is limited to tasks from the last 365 days before today; the task query gets
            // null as its end bound.
            int uploadPeriod = 365;
            LocalDate startDate = LocalDate.now().minusDays(uploadPeriod);
            LocalDate endDate = null;
            logger.info("对账单-文件上传调度-该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());

            for (String bankLoginId : bankLoginSet) {
                // 1 查询该前置机下开通对账单的账户
                List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId,true);
                // Only accounts under this bank and login with reconciliation enabled are
                // returned; with none, the loop moves to the next login.
                if (bankAcntList.size() == 0) {
                    logger.info("对账单-文件上传调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                RequestContextUtils.handBankAcntListByBankVersion(bankAcntList);
                for (BankAcnt account : bankAcntList) {
                    //读取未上传完成的任务
                    List<ReconciliationInfo> downloadListTasks = reconciliationDownloadTaskService.findUnUploadCompleteTaskByAccNoAndCustomId(customId, account.getAccNo(), bankVersionId, bankLoginId,startDate,null);
                    logger.info("银行版本：{}-账号：{}查询未上传完成的回单任务条数：{} 开始时间：{}", bankVersionId, account.getAccNo(), downloadListTasks.size(), startDate);
                    // Each unfinished record becomes its own request and task, so one account can
                    // put several tasks in the pool.
                    for(ReconciliationInfo downloadListTask : downloadListTasks){
                        // 2 构造当前组任务请求信息，放入线程池进行单独的任务
                        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                        receiptRequest.setBankVersion(bankVersionId);//银行信息
                        receiptRequest.setType(name);//接口请求类型
                        receiptRequest.setBankLoginId(bankLoginId);//前置机信息
                        receiptRequest.setCustomId(customId);//租户Id
                        receiptRequest.setAccNo(account.getAccNo());//账户信息
                        // The task id ties the request to the reconciliation record that the
                        // upload task must update.
                        receiptRequest.setTaskId(downloadListTask.getId());
                        // The record's transaction date goes into the request as a formatted
                        // string, not a LocalDate.
                        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                        TaskActuator task = TaskFactory.getTask(receiptRequest);
                        // The pool is looked up by handler name, login id and tenant, so all tasks
                        // for one login of one tenant share a pool.
                        ThreadPool threadPool = EBThreadPools.getThreadPool(name, bankLoginId,customId);
                        logger.info("将任务ID:{}-银行版本：{}-账号：{}放入线程池中进行上传任务", downloadListTask.getId(),bankVersionId, account.getAccNo());
                        // submit does not wait, so the completion log at the end marks the end of
                        // dispatching, not of the uploads.
                        threadPool.submit(task);//任务分发
                    }
                }
            }
        }
        logger.info("对账单-文件上传任务处理完成-{}",customId);
    }

    @Override
    public boolean afterJob() {
        // Clears the context built in preJob so it is not left over when this job ends.
        EBContext.destroy();
        return true;
    }

}
