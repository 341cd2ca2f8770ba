/*
 * Creates the shared request skeleton. The root is HFBankData, and it holds an opReq head with the
 * given serial number, the CORP_NO customer number, the current time and an empty erpPid. The
 * method returns the root so that callers can attach further elements.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.utils;

import java.util.Date;

import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class HFB_Packer {
    public static Element buildHead(String reqNo) throws EBServiceException {
        Element root = JDomUtils.createRoot("HFBankData");
        Element head = JDomUtils.addChild(root, "opReq");
        JDomUtils.addChild(head, "serialNo", reqNo);
        JDomUtils.addChild(head, "cstNo", RequestContextUtils.getParameter().getBankParameter("CORP_NO"));
        JDomUtils.addChild(head, "reqTime", DateUtil.formatDateTime(new Date()));
        JDomUtils.addChild(head, "erpPid", "");
        return root;

    }
}
