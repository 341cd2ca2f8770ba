package kd.ebg.receipt.formplugin.service;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;

import org.springframework.stereotype.Service;

/**
 * Services shared by the form plugins.
 */
@Service
public class CommonService {

    /**
     * The bank version ids (such as ICBC_CMP) this deployment has an implementation for: the
     * versions of the bank plug-ins loaded at start.
     */
    public List<String> getImplBankVersionIdList() {
        // A new list on each call: empty when no version is loaded, never null. It follows the
        // order of getAllBankVersionInfo.
        List<String> bankVersionIdList = new ArrayList<>(16);
        for (BankVersionMetaInfo bankVersionMetaInfo : BankBundleManager.getInstance().getAllBankVersionInfo()) {
            bankVersionIdList.add(bankVersionMetaInfo.getBankVersionID());
        }
        return bankVersionIdList;
    }
}
