/*
 * Pulls the session id off a raw login reply by taking its first 40 characters.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

public class LoginAndOutParser {

    public static String parseLogonSessionID(String msgs) {
        // An empty reply, one shorter than 40 characters, or one that opens directly with "<" is
        // rejected, since then no id prefix precedes the body.
        if (StringUtils.isEmpty(msgs) || msgs.length() < 40 || msgs.startsWith("<")) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "\u83b7\u53d6\u767b\u5f55\u4ea4\u6613 dst_sessionId\u5931\u8d25,\u8bf7\u68c0\u67e5\u54cd\u5e94\u62a5\u6587!",
                    "LoginAndOutParser_0", "ebg-receipt-banks-bosh-dc", new Object[0]));
        }
        String session = msgs.substring(0, 40);
        return session;
    }

}
