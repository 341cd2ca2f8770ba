/*
 * Builds the common Head of each request Message. The Head holds system type "0", the given
 * transaction code, the current date and timestamp, the enterprise user number taken from the bank
 * login parameters, and a new value from Sequence.gen16Sequence as the enterprise journal number.
 */
package kd.ebg.receipt.banks.gzc.dc.services.detail;

import java.util.Date;

import kd.ebg.receipt.common.core.utils.DateTimeUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class GZC_DC_Packer {
    /**
     * 创建根节点
     */
    public static Element packRoot(String bizCode) {
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(head, "E2BSysType", "0");
        JDomUtils.addChild(head, "E2BTrsCode", bizCode);
        // The date and the timestamp come from two separate new Date() calls.
        JDomUtils.addChild(head, "EntTrsDate", DateTimeUtils.format(new Date(), "yyyy-MM-dd"));
        JDomUtils.addChild(head, "EntTimestamp", DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // Reads the parameter keyed entUserId, which is the key GzcMetaDataImpl declares for its
        // extra login field.
        JDomUtils.addChild(head, "EntUserId", RequestContextUtils.getBankParameterValue("entUserId"));
        JDomUtils.addChild(head, "EntJnlNo", Sequence.gen16Sequence());
        return root;
    }
}
