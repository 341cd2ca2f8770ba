/*
 * Parses the bank's GBK XML replies to the statement and receipt queries. Both methods read Head
 * first and throw a ReceiptException that carries OpRetCode and OpRetMsg unless the code is
 * exactly 00. Only after that check do they look at Param. detailParser returns the EnterpriseID
 * values listed in the reply, and receiptParser returns the single File_name it carries.
 */
package kd.ebg.receipt.banks.psdc.dc.service.receipt.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

public class ResponseParser {

    /**
     * 对账文件解析
     *
     * @param response
     * @return
     */
    public static List<String> detailParser(String response) {
        List<String> EnterpriseID_list = new ArrayList<>(16);
        Element root = JDomUtils.str2DocGBK(response).getRootElement();
        Element Head = JDomUtils.getUnNullChildElement(root, "Head");
        String OpRetCode = JDomUtils.getUnNullChildText(Head, "OpRetCode");
        String OpRetMsg = JDomUtils.getUnNullChildText(Head, "OpRetMsg");
        // Any code other than 00 stops parsing before Param is read, so a failed reply never turns
        // into an empty list.
        if (!"00".equals(OpRetCode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。响应码：%1$s 描述：%2$s",
                    "ResponseParser_3",
                    "ebg-receipt-banks-psbc-dc",
                    new Object[0]),
                    OpRetCode,
                    OpRetMsg
            ));
        }
        Element Param = JDomUtils.getUnNullChildElement(root, "Param");
        List<Element> RecordSet = Param.getChildren("RecordSet");
        // No RecordSet elements gives an empty, mutable list rather than null.
        if (RecordSet.size()==0){
            return EnterpriseID_list;
        }
        for (Element element : RecordSet) {
            String EnterpriseID = JDomUtils.getUnNullChildText(element, "EnterpriseID");
            // Records with an empty EnterpriseID are skipped, so the list can be shorter than
            // RecordSet; duplicates are kept.
            if (!EBGStringUtils.isEmpty(EnterpriseID)){
                EnterpriseID_list.add(EnterpriseID);
            }
        }
        return EnterpriseID_list;
    }

    public static String receiptParser(String response) {
        Element root = JDomUtils.str2DocGBK(response).getRootElement();
        Element Head = JDomUtils.getUnNullChildElement(root, "Head");
        String OpRetCode = JDomUtils.getUnNullChildText(Head, "OpRetCode");
        String OpRetMsg = JDomUtils.getUnNullChildText(Head, "OpRetMsg");
        if (!"00".equals(OpRetCode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。响应码：%1$s 描述：%2$s",
                    "ResponseParser_3",
                    "ebg-receipt-banks-psbc-dc",
                    new Object[0]),
                    OpRetCode,
                    OpRetMsg
            ));
        }
        Element param = JDomUtils.getUnNullChildElement(root, "Param");
        // Unlike the other lookups, this one can return null, and null is the only case rejected
        // below; any non-null name is returned as it is.
        String File_name = JDomExtUtils.getChildText(param, "File_name");
        if (File_name==null){
            throw new ReceiptException(ResManager.loadKDString("银行返回文件名为空！","ResponseParser_2",
                    "ebg-receipt-banks-psbc-dc",
                    new Object[0]));
        }
        return File_name;
    }

}
