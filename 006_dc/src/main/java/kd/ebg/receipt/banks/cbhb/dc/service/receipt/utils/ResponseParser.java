/*
 * Turns the bank's GBK XML replies, and the fixed-width reply to a file download, into plain
 * values or a ReceiptException. Both XML parsers reject an empty reply, then require
 * head/RespondCode to equal 000000 before reading the body, and otherwise put the code and
 * RespondInfo into the error message. detailParser collects print tasks whose printTaskId and
 * vouch_Type fit the inputs of RequestPacker.receiptPack, and receiptParser returns the HLOGN and
 * PDFUrl values of one receipt.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

public class ResponseParser {
	private static EBGLogger log = EBGLogger.getInstance().getLogger(ResponseParser.class);

	/**
	 * Appends one map per Record under body/PrintTaskList to the caller's mapList and returns that
	 * same list, so results add to whatever it already holds; with no Record elements the list
	 * comes back unchanged.
	 */
	public static List<Map<String, String>> detailParser(String response,List<Map<String, String>> mapList){
		if ("".equals(response)) {
			throw  new ReceiptException(ResManager.loadKDString("银行返回响应报文为空","ResponseParser_0","ebg-receipt-banks-cbhb-dc",new Object[0]));
		}
        Element root = JDomUtils.str2DocGBK(response).getRootElement();
        Element head =JDomExtUtils.getUnNullChildElement(root, "head");

        String respondCode = JDomUtils.getUnNullChildElement(head, "RespondCode").getTextTrim();//返回码
        String respondInfo = JDomUtils.getUnNullChildElement(head, "RespondInfo").getTextTrim();//返回信息
        // Only the exact string 000000 counts as success; because the text is trimmed, a blank
        // RespondCode becomes an empty string and fails here too.
        if(!"000000".equals(respondCode)) {
            throw  new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。返回码：%1$s 返回信息：%2$s",
                    "ResponseParser_6","ebg-receipt-banks-cbhb-dc",new Object[0]),respondCode,respondInfo));

        }
        Element body = JDomExtUtils.getUnNullChildElement(root, "body");
        Element printTaskList = JDomExtUtils.getUnNullChildElement(body,"PrintTaskList");
        List<Element> Record =JDomExtUtils.getChildrenElement(printTaskList,"Record");
        Record.forEach(e ->{
            // The map keys are printTaskId, amount and vouch_Type, whose case differs from the XML
            // tags PrintTaskId, Amount and Vouch_Type.
            Map<String,String> map = Maps.newHashMapWithExpectedSize(8);
            String printTaskId = JDomUtils.getUnNullChildElement(e,"PrintTaskId").getTextTrim();
            String amount = JDomUtils.getUnNullChildElement(e,"Amount").getTextTrim();

            String vouch_Type = JDomUtils.getUnNullChildElement(e,"Vouch_Type").getTextTrim();
            map.put("printTaskId",printTaskId);
            map.put("amount",amount);
            map.put("vouch_Type",vouch_Type);
            mapList.add(map);
        });

        return mapList;
    }

    public static Map<String,String> receiptParser(String response){
		if ("".equals(response)) {
			throw  new ReceiptException(ResManager.loadKDString("银行返回响应报文为空","ResponseParser_0","ebg-receipt-banks-cbhb-dc",new Object[0]));
		}
        // The result has just two keys, HLOGN and PDFUrl, each holding the trimmed text of the
        // matching body element.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
        Element root = JDomUtils.str2DocGBK(response).getRootElement();
        Element head =JDomExtUtils.getUnNullChildElement(root, "head");

        String respondCode = JDomUtils.getUnNullChildElement(head, "RespondCode").getTextTrim();//返回码
        String respondInfo = JDomUtils.getUnNullChildElement(head, "RespondInfo").getTextTrim();//返回信息
        if(!"000000".equals(respondCode)) {
            throw  new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。返回码：%1$s  返回信息：%2$s",
                    "ResponseParser_7","ebg-receipt-banks-cbhb-dc",new Object[0]),respondCode,respondInfo));

        }

        Element body = JDomExtUtils.getUnNullChildElement(root, "body");

        String HLOGN = JDomUtils.getUnNullChildElement(body,"HLOGN").getTextTrim();

        String PDFUrl = JDomUtils.getUnNullChildElement(body,"PDFUrl").getTextTrim();

        map.put("HLOGN",HLOGN);
        map.put("PDFUrl",PDFUrl);
        return map;
    }

    /*定长截取下载返回码，下载失败或文件不存在时抛错*/
    public static void downloadParser(String downloadResponse){
        // The code sits at indexes 6 to 11, after a six-character prefix; for example, six prefix
        // characters followed by 000000 give 000000, and the input must be at least 12 characters
        // long.
        String respondCode = downloadResponse.substring(6,12);
        if("000000".equals(respondCode)){
            log.info("渤海银行回单文件下载成功");
        }else if("999999".equals(respondCode)){
            throw  new ReceiptException(String.format(ResManager.loadKDString("返回码：%s回单下载失败",
                    "ResponseParser_8","ebg-receipt-banks-cbhb-dc",new Object[0]),respondCode));
        }else if("E20001".equals(respondCode)){
            throw  new ReceiptException(String.format(ResManager.loadKDString("返回码：%s文件不存在",
                    "ResponseParser_9","ebg-receipt-banks-cbhb-dc",new Object[0]),respondCode));
        }
    }
}
