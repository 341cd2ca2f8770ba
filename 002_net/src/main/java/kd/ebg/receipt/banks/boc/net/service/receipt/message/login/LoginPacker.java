/*
 * Builds the XML request for the b2e0001 sign-on transaction. Terminal, customer and operator ids,
 * the operator password and the charset come from the BOCNETCommConfig of the current bank login
 * id, and the finished document is returned as a string.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import java.util.Date;

import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.BocNetUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Packer;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom.Element;

public class LoginPacker {

    public LoginPacker() {
    }

    public String packLogin() throws Exception {
        String bankLoginID = EBContext.getContext().getBankLoginID();
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class, bankLoginID);
        Element root = BocNetUtils.createRoot();

        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "termid", bocnetCommConfig.getTermid());
        JDomUtils.addChild(head, "trnid", Packer.getTrnid());
        JDomUtils.addChild(head, "custid", bocnetCommConfig.getCustid());
        JDomUtils.addChild(head, "cusopr", bocnetCommConfig.getCusopr());
        // The transaction code must match the reply element LoginParser looks for, trn-b2e0001-rs.
        JDomUtils.addChild(head, "trncod", "b2e0001");
        // The head carries a fixed token literal here; the token used afterwards is the one
        // LoginParser reads from the reply head.
        JDomUtils.addChild(head, "token", "9CCTTGGRR1");

        Element trans = JDomUtils.addChild(root, "trans");
        Element trn = JDomUtils.addChild(trans, "trn-b2e0001-rq");
        Element rq = JDomUtils.addChild(trn, "b2e0001-rq");

        // custdt is the current client time, formatted by DateUtil.formatDateTime.
        JDomUtils.addChild(rq, "custdt", DateUtil.formatDateTime(new Date()));
        JDomUtils.addChild(rq, "oprpwd", bocnetCommConfig.getOprpwd());
        // Serialized with the configured charset, the same one LoginParser uses to decode the
        // reply.
        return JDomUtils.root2String(root, bocnetCommConfig.getCharset());
    }
}
