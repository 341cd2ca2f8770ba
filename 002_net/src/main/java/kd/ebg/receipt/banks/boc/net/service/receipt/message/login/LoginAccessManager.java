/*
 * Hands out one shared LoginAccess per bank login id, kept in a static set; the no-argument lookup
 * reads the id from the current EBContext.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import java.util.HashSet;
import java.util.Set;

import kd.ebg.receipt.common.framework.context.EBContext;

public class LoginAccessManager {

    private static Set<LoginAccess> accessSet = new HashSet<>();

    public static LoginAccess searchLock() {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        return searchLock(bankLoginId);
    }

    public synchronized static LoginAccess searchLock(String bankLoginId) {
        for (LoginAccess access : accessSet) {
            // Linear scan by key; an id not yet present gets a new entry, created under the class
            // lock so concurrent callers add it only once.
            if (access.getKey().equals(bankLoginId)) {
                return access;
            }
        }
        LoginAccess newAccess = new LoginAccess(bankLoginId);
        accessSet.add(newAccess);
        return newAccess;
    }
}
