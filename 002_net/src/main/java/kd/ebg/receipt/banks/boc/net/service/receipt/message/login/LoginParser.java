/*
 * Reads the bank's reply to the b2e0001 sign-on and returns the session token from its head. The
 * reply is decoded with the charset configured for the current bank login id. It is first checked
 * by Parser.parserB2eError and is accepted only when the transaction status code is B001.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Parser;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class LoginParser {

    public LoginParser() {

    }

    public String parseLogin(String rspStr) throws Exception {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class, bankLoginId);
        Document rspDoc = JDomUtils.str2Doc(rspStr, bocnetCommConfig.getCharset());
        // If str2Doc returns null, requireNonNull fails here with a NullPointerException.
        Element rspRoot = Objects.requireNonNull(rspDoc).getRootElement();
        Parser.parserB2eError(rspRoot);
        // Each getChild in this chain assumes the element exists; a reply without trans,
        // trn-b2e0001-rs or status ends in a NullPointerException.
        Element trans = rspRoot.getChild("trans");
        Element trn = trans.getChild("trn-b2e0001-rs");
        Element status = trn.getChild("status");
        Element rspcod = status.getChild("rspcod");
        Element rspmsg = status.getChild("rspmsg");
        // Any status other than B001 throws a ReceiptException with the raw rspcod and rspmsg
        // text, so for example B107 aborts before the token is read.
        if (!"B001".equals(rspcod.getTextTrim())) {
            throw new ReceiptException(String.format(ResManager.loadKDString("签到（登录）失败:[rspcod:%1$s , rspmsg:%2$s]",
                    "LoginParser_0", "ebg-receipt-banks-boc-net", new Object[0]), rspcod.getText(), rspmsg.getText()));
        }
        Element head = rspRoot.getChild("head");
        // Returns the trimmed token text, or null when the head has no token child.
        return head.getChildTextTrim("token");
    }
}
