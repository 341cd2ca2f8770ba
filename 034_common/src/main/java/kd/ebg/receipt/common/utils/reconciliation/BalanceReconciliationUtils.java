/*
 * Both methods resolve the bank account number to use for a reconciliation request. A non-empty
 * account passed in by the caller is returned as is. Otherwise the bank code is mapped to a bank
 * version, and the first matching account from BankAcntService is returned. The first method looks
 * up accounts by the current context's customer ID. The second looks up receipt-enabled accounts
 * for the bank login recorded on the statement's stored detail rows. If any lookup comes back
 * empty, Preconditions throws IllegalArgumentException with a localized message.
 */
package kd.ebg.receipt.common.utils.reconciliation;

import com.google.common.base.Preconditions;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BalanceReconciliationUtils {

    /**
     * 根据银行是否有默认账号
     *
     * @param bankCode 银行类型
     * @param nullAccNo 参数account
     * @return String 账号
     */
    public static String getAccNoByBankCodeAndNull(String bankCode,String nullAccNo) {
        // 如果有account的值，则直接返回
        if (StringUtils.isNotEmpty(nullAccNo)) {
            return nullAccNo;
        }
        // BC-0025 按 BOC_NET 版本查询账号
        String bankVersion = bankCode;
        // Reached only when no account was supplied; a null bankCode here throws
        // NullPointerException.
        if (bankCode.equalsIgnoreCase("BC-0025")) {
            bankVersion = "BOC_NET";
        }
        List<BankAcnt> bankAcnts = BankAcntService.getInstance()
                .selectByCustomIdAndBankVersion(EBContext.getContext().getCustomID(), bankVersion);
        // An empty result fails fast with IllegalArgumentException, so callers never receive a
        // null account number from this path.
        Preconditions.checkArgument(!bankAcnts.isEmpty(), ResManager.loadKDString("该银行没有银行账号。请先添加银行账号",
                "BalanceReconciliationUtils_0", "ebg-receipt-common", new Object[0]));
        // Only the first account is used, in whatever order the service returns them.
        String accNo = bankAcnts.get(0).getAccNo();
        return accNo;
    }

    /**
     * 根据对账单流水话获取银行账号
     *
     * @param bankCode 银行
     * @param nullAccNo  参数account
     * @param reconciliationNo  参数reconciliationNo
     * @return String 账号
     */
    public static String getAccNoByBalanceReconciliationAndNull(String bankCode,String nullAccNo,String reconciliationNo) {
        // 如果有account的值，则直接返回
        if (StringUtils.isNotEmpty(nullAccNo)) {
            return nullAccNo;
        }
        // BC-0025 按 BOC_NET 版本查询账号
        String bankVersion = bankCode;
        if (bankCode.equalsIgnoreCase("BC-0025")) {
            bankVersion = "BOC_NET";
        }
        // 基于流水号查询原始记录
        ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository = SpringContextUtil
                .getBean(ReconciliationDownloadListDetailRepository.class);
        List<ReconciliationDetail> details = reconciliationDownloadListDetailRepository.findByReconciliationNo(reconciliationNo);
        // Unknown statement numbers fail here, before any account lookup, with the number inserted
        // into the %s of the localized message.
        Preconditions.checkArgument(!details.isEmpty(), String.format(
                ResManager.loadKDString("该对账单号[%s]不存在对应的记录", "BalanceReconciliationUtils_1", "ebg-receipt-common", new Object[0]),
                reconciliationNo));
        // Only the first detail row's bank login ID is used, even if several rows share the
        // statement number.
        String bankLoginId = details.get(0).getBankLoginId();
        List<BankAcnt> bankAcnts = BankAcntService.getInstance()
                .findByBankVersionIdAndBankLoginIdAndHasReceipt(bankVersion, bankLoginId, true);
        Preconditions.checkArgument(!bankAcnts.isEmpty(), ResManager.loadKDString("该银行没有银行账号。请先添加银行账号",
                "BalanceReconciliationUtils_0", "ebg-receipt-common", new Object[0]));
        String accNo = bankAcnts.get(0).getAccNo();
        return accNo;
    }
}
