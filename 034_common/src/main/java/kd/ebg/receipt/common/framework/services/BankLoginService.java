/*
 * Looks up bank login records through BankLoginRepository, either all logins of a customer or one
 * login by its customer and login id.
 */
package kd.ebg.receipt.common.framework.services;

import java.util.List;

import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Service;

@Service
public class BankLoginService {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(BankLoginService.class);

    private final BankLoginRepository bankLoginRepository;

    public BankLoginService(BankLoginRepository bankLoginRepository) {
        this.bankLoginRepository = bankLoginRepository;
    }

    /**
     * Looks the bean up through SpringContextUtil for callers outside injection.
     */
    public static BankLoginService getInstance() {
        return SpringContextUtil.getBean(BankLoginService.class);
    }

    public List<BankLogin> getByCustomId(String customId) {
        return bankLoginRepository.findAllByCustomerID(customId);
    }

    /**
     * Builds the composite BankLoginKey from both ids and delegates to findById, so the result is
     * the record keyed by that exact pair.
     */
    public BankLogin getByCustomIdAndLoginId(String customId, String loginId) {
        BankLoginKey key = new BankLoginKey();
        key.setCustomId(customId);
        key.setBankLoginId(loginId);
        return bankLoginRepository.findById(key);
    }
}
