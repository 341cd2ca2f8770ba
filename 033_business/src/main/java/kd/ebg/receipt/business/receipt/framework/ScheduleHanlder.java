package kd.ebg.receipt.business.receipt.framework;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * One scheduled job: preJob prepares the run (the handlers set up the EBContext there), subProcess
 * does the work and afterJob (by default removing the run's EBContext) always runs once preJob has
 * succeeded.
 */
public abstract class ScheduleHanlder {

    /**
     * Handler type name (HandlerType / ReconciliationHandlerType); handlers compare it to decide
     * their share of the work and pass it on to their tasks.
     */
    protected String name;

    public ScheduleHanlder(String name) {
        this.name = name;
    }

    public boolean preJob() {
        return true;
    }

    /**
     * An override must call super.afterJob() or remove the EBContext itself, or the run's context
     * is left in place.
     */
    public boolean afterJob() {
        EBContext.destroy();
        return true;
    }

    public abstract void subProcess();

    /**
     * afterJob runs in finally, so the context is removed even when subProcess throws. When preJob
     * returns false, neither subProcess nor afterJob runs.
     */
    public void process() {
        if (preJob()) {
            try {
                subProcess();
            } finally {
                afterJob();
            }
        }
    }

    /**
     * Puts the run's context (tenant, log sequence numbers, business name) into the logging MDC.
     */
    public void MDC_Schedule() {
        // Needs the run's EBContext, so call it only after preJob has set that up.
        MDCUtil.initMDC(EBContext.getContext());
    }

    /**
     * Walks the tenant's banks and bank logins as the handlers do: the bank logins grouped by bank
     * version, a bank skipped (logged under title) when it has no statement module (statement
     * handlers only), is not enabled ("0") or has no bank login; action gets each bank version and
     * bank login left, for statement handlers only the bank logins that support statements.
     *
     * @return false (logged) when the tenant has no bank or no bank login
     */
    protected boolean forEachBankLogin(String customId, String title, boolean reconciliation,
                                       BiConsumer<String, String> action) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(getClass());
        List<BankListEntity> bankListEntities = SpringContextUtil.getBean(BankVersionService.class).findByCustomId(customId);
        // An empty bank list ends the walk before any bank logins are read.
        if (bankListEntities.size() == 0) {
            logger.info(title + "-该租户-{}-启用的银行列表为空", customId);
            return false;
        }
        List<BankLogin> bankLoginList = SpringContextUtil.getBean(BankLoginService.class).getByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info(title + "-该租户-{}-未配置前置机", customId);
            return false;
        }
        // Groups the bank login ids by bank version. For example, logins A and B of version V1 and
        // C of V2 give {V1=[A,B], V2=[C]}. The sets drop duplicate ids.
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
            // This check comes first, so for statement handlers a bank without a statement module
            // is logged as such even when it is also disabled.
            if (reconciliation && !RequestContextUtils.isSupportReconciliationOfBankVersion(bankVersionId)) {
                logger.info(title + "-该租户-{}-该银行未开发对账单模块-{}", customId, bankVersionId);
                continue;
            }
            // Only "0" counts as disabled. Null or any other value lets the bank through.
            if (Objects.equals(bankListEntity.getEnable(), "0")) {
                logger.info(title + "-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info(title + "-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            // A HashSet has no fixed order, so the logins of one version reach action in no
            // particular order.
            for (String bankLoginId : allBankLoginMap.get(bankVersionId)) {
                if (reconciliation && !RequestContextUtils.isSupportReconciliation(bankLoginId)) {
                    continue;
                }
                action.accept(bankVersionId, bankLoginId);
            }
        }
        // Returns true even when every bank was skipped and action never ran.
        return true;
    }
}
