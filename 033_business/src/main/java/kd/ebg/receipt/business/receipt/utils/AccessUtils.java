package kd.ebg.receipt.business.receipt.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Decides whether a service call may reach the bank now.
 */
public class AccessUtils {

    /**
     * Only an enabled bank login of the tenant may be queried. The service methods check again
     * after waiting for the FEP lock, since the login may have been disabled meanwhile.
     */
    public static void checkQueryAllowed(EBContext ctx) {
        // The key is tenant plus bank login, so the same login ID under another tenant is not
        // found.
        BankLoginKey key = new BankLoginKey();
        key.setCustomId(ctx.getCustomID());
        key.setBankLoginId(ctx.getBankLoginID());
        BankLogin bankLogin = SpringContextUtil.getBean(BankLoginRepository.class).findEnableBankLogin(key);
        // A login that comes back but is not enabled is refused the same way as one not found.
        if (bankLogin == null || !bankLogin.isEnable()) {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("银行登录[%s]不存在或未启用，不允许查询", "AccessUtils_0", "ebg-receipt-business", new Object[0]), ctx.getBankLoginID()));
        }
    }
}
