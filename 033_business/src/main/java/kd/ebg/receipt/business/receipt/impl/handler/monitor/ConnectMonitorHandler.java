/*
 * Checks whether each enabled bank login of a tenant can reach its receipt source, and records the
 * outcome. preJob gets the login and bank version services and sets a log context. subProcess
 * groups the tenant's logins into sets keyed by bank version, then calls monitor once per login of
 * each enabled bank that has logins. monitor builds the login's FTP settings, picks the push way
 * from them and tries the source; any exception is turned into FAIL with its message. save then
 * writes push way, status, message and time to the login's monitor row, creating the row on first
 * use.
 */
package kd.ebg.receipt.business.receipt.impl.handler.monitor;

import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.monitor.ConnectMonitorStatusEnum;
import kd.ebg.receipt.common.constant.monitor.ReceiptPushWayEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.constant.EntityKey;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Scheduled connectivity monitor of the way each bank login gets its receipts: opens the bank's
 * SFTP folder (receipt achieve way "sftp") or lists the front-end machine's folder ("bank_login")
 * and records the result, SUCCESS or FAIL with the reason, in the login's receipt_connect_monitor
 * row. Runs inline, no tasks are submitted.
 */
public class ConnectMonitorHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ConnectMonitorHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;

    public ConnectMonitorHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankLoginService = SpringContextUtil.getBean(BankLoginService.class);
        bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("连接监控-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = bankLoginService.getByCustomId(customId);
        // Maps each bank version id to its login ids; a set means a login id listed twice is
        // checked once.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(bankLoginList.size());
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            // For an existing set this put stores the same object again; it matters only when a
            // new set was made above.
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }
        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            // Banks with no login in the map are skipped, and logins whose bank version is not in
            // the tenant's bank list are never checked.
            if (Objects.equals(bankListEntity.getEnable(), "0") || !allBankLoginMap.containsKey(bankVersionId)) {
                continue;
            }
            for (String bankLoginId : allBankLoginMap.get(bankVersionId)) {
                monitor(customId, bankVersionId, bankLoginId);
            }
        }
        logger.info("连接监控处理完成-{}", customId);
    }

    private void monitor(String customId, String bankVersionId, String bankLoginId) {
        // These defaults stand when nothing fails. If an exception comes before the settings are
        // read, pushWay stays BANK_LOGIN and the saved row shows that way.
        ReceiptPushWayEnum pushWay = ReceiptPushWayEnum.BANK_LOGIN;
        ConnectMonitorStatusEnum status = ConnectMonitorStatusEnum.SUCCESS;
        String expMsg = "";
        try {
            // This is the first step inside the try, so an exception from it is also recorded as
            // FAIL.
            EBContext.initParameter(bankVersionId, bankLoginId);
            BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
            pushWay = ReceiptPushWayEnum.getEnumByDesc(ftpProperties.getReceiptAchieveWay());
            // Any way other than SFTP takes the else branch.
            if (pushWay == ReceiptPushWayEnum.SFTP) {
                ChannelSftp sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
                try {
                    String ftpPath = ftpProperties.getFtpPath();
                    // Listing the folder shows that the session works; an empty path falls back to
                    // the root "/".
                    SFTPUtils.getInstance().listFiles(EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath, sftp);
                } finally {
                    // The channel is closed in finally, so a failed listing still releases it
                    // before the exception reaches the outer catch.
                    SFTPUtils.getInstance().close(sftp);
                }
            } else {
                // Asks the front-end API for a file with an empty name; only whether the call
                // throws matters, and its result is discarded.
                new BankReceiptApiUtil(null, LocalDate.now()).getFileByName("");
            }
        } catch (Exception e) {
            logger.error("连接监控-银行登录：" + bankLoginId + " 连接异常：" + e.getMessage(), e);
            status = ConnectMonitorStatusEnum.FAIL;
            // Falls back to the exception's class name when there is no message, so a FAIL row
            // always carries a non-empty exp_msg.
            expMsg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        }
        logger.info("连接监控-该租户-{}-该银行-{}-银行登录-{}-获取方式：{}-结果：{}", customId, bankVersionId, bankLoginId, pushWay.getCode(), status.getCode());
        // The result is saved after every check, success or failure.
        save(customId, bankVersionId, bankLoginId, pushWay, status, expMsg);
    }

    /**
     * One row per tenant and bank login, holding the latest result.
     */
    private void save(String customId, String bankVersionId, String bankLoginId, ReceiptPushWayEnum pushWay,
                      ConnectMonitorStatusEnum status, String expMsg) {
        // The row is looked up by tenant and login number; a null result means the login has no
        // row yet.
        DynamicObject monitor = BusinessDataServiceHelper.loadSingle(EntityKey.ENTITY_KEY_RECEIPT_CONNECT_MONITOR,
                "id,bank_version,bank_login,push_way,status,exp_msg,monitor_time,custom_id",
                new QFilter[]{QFilter.of("custom_id=? and bank_login.number=?", customId, bankLoginId)});
        boolean isNew = monitor == null;
        if (isNew) {
            // Login, bank version and tenant references are set only when the row is created; an
            // existing row keeps the ones it has.
            monitor = BusinessDataServiceHelper.newDynamicObject(EntityKey.ENTITY_KEY_RECEIPT_CONNECT_MONITOR);
            BankLoginKey bankLoginKey = new BankLoginKey();
            bankLoginKey.setBankLoginId(bankLoginId);
            bankLoginKey.setCustomId(customId);
            monitor.set("bank_login", SpringContextUtil.getBean(BankLoginRepository.class).findDynamicByIdAndCustomId(bankLoginKey));
            monitor.set("bank_version", SpringContextUtil.getBean(BankVersionRepository.class).loadDynamicObjectByBankVersionID(bankVersionId));
            monitor.set("custom_id", customId);
        }
        // These four fields are overwritten on every run, so the row shows only the latest check.
        monitor.set("push_way", pushWay.getCode());
        monitor.set("status", status.getCode());
        monitor.set("exp_msg", expMsg);
        monitor.set("monitor_time", new Date());
        if (isNew) {
            // New rows go through save and existing ones through update.
            SaveServiceHelper.save(new DynamicObject[]{monitor});
        } else {
            SaveServiceHelper.update(new DynamicObject[]{monitor});
        }
    }
}
