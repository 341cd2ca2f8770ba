/*
 * Keeps one LoginAccess per bank login id in a static set. An entry is created and stored on the
 * first request for an id, so later callers for that id get the same object and share its lock.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.login;

import java.util.HashSet;
import java.util.Set;

import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.context.EBContext;

public class LoginAccessManager {

    private static Set<LoginAccess> accessSet = new HashSet<>();

    public static LoginAccess searchLock() throws EBServiceException {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        LoginAccess access = searchLock(bankLoginId);
        return access;
    }

    /**
     * Lookup is a linear scan under a class-wide lock. Ids that differ only in case share one
     * entry, and entries are never removed.
     */
    public static synchronized LoginAccess searchLock(String bankLoginId) throws EBServiceException {
        for (LoginAccess access : accessSet) {
            if (access.getKey().equalsIgnoreCase(bankLoginId)) {
                return access;
            }
        }
        LoginAccess newAccess = new LoginAccess(bankLoginId);
        accessSet.add(newAccess);
        return newAccess;
    }
}
