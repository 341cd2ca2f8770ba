/*
 * Ties one key to its own LoginImpl and hands out tokens through a synchronized method, so token
 * requests on the same instance run one at a time.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.login;

import kd.ebg.receipt.common.exception.EBServiceException;

public class LoginAccess {

    private String key;
    private LoginImpl impl = new LoginImpl();

    public LoginAccess(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public synchronized String getToken() throws EBServiceException {
        String token = impl.getToken();
        return token;
    }
}
