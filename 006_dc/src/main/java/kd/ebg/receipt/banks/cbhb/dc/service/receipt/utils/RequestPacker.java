/*
 * Builds GBK-encoded XML request strings under a CBHB root for two bank transactions: EDSQ01 lists
 * print tasks for an account pair on one day, and EDSQ02 asks for the receipt of one print task.
 * Both add the head from getRequestHeadPacker before the body, then serialize the whole document
 * with JDomUtils.doc2StrGBK.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class RequestPacker {
	/**
	 * Passes transDate as both BeginDate and EndDate, so each query covers a single day; PageNo,
	 * NumOfPage and VunchType are sent empty.
	 */
	public static String detailPack(String PayErAccNo,String PayEeAccNo,String transDate,String cifNo,String userId){
        Element root = new Element("CBHB");
        JDomUtils.addChild(root,getRequestHeadPacker("EDSQ01",cifNo,userId));

        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body,"BeginDate",transDate);
        JDomUtils.addChild(body,"EndDate",transDate);
        JDomUtils.addChild(body,"PayErAccNo",PayErAccNo);//付款方账号
        JDomUtils.addChild(body,"PayEeAccNo",PayEeAccNo);//收款方账号
        JDomUtils.addChild(body,"PageNo","");
        JDomUtils.addChild(body,"NumOfPage","");
        JDomUtils.addChild(body,"VunchType","");
        String requestStr = JDomUtils.doc2StrGBK(new Document(root));
        return requestStr;
    }

    /**
     * printTaskId and vouch_Type name one task, in the same terms as the PrintTaskId and
     * Vouch_Type fields that ResponseParser.detailParser reads from an EDSQ01 reply.
     */
    public static String receiptPack(String cifNo,String printTaskId,String vouch_Type,String userId){
        Element root = new Element("CBHB");
        JDomUtils.addChild(root,getRequestHeadPacker("EDSQ02",cifNo,userId));

        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body,"PRINTTASKID",printTaskId);//打印任务编号
        JDomUtils.addChild(body,"VOUCH_TYPE",vouch_Type);//凭证类型

        String requestStr = JDomUtils.doc2StrGBK(new Document(root));
        return requestStr;
    }

    public static Element getRequestHeadPacker(String transCode, String cifNo, String userId) {
        // Each call draws a new sequence value and takes the current local time, so every request
        // gets its own head rather than a shared one.
        String radomNum =  Sequence.genSequence();
        String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));



        Element head = new Element("head");
        JDomExtUtils.addChild(head, "Locale", "zh_CN");//缺省zh_CN

        JDomExtUtils.addChild(head, "RequestTime", dateTime);//format = "yyyyMMddHHmmss"
        // Response fields such as RespondTime, BankSeqno and RespondCode are sent empty;
        // ResponseParser reads RespondCode and RespondInfo from a reply head with this layout.
        JDomExtUtils.addChild(head, "RespondTime", "");
        JDomExtUtils.addChild(head, "UserId", userId);//用户号
        JDomExtUtils.addChild(head, "CifNo", cifNo);//客户号
        JDomExtUtils.addChild(head, "TransCode", transCode);//交易代码
        JDomExtUtils.addChild(head, "ClientSeqno", radomNum);// 客户端序号
        JDomExtUtils.addChild(head, "RecordIndex", "");// 第几页
        JDomExtUtils.addChild(head, "RecordMax", "");// 一页几行
        JDomExtUtils.addChild(head, "BankSeqno", "");// 银行流水号
        JDomExtUtils.addChild(head, "RespondCode", "");// 返回码
        JDomExtUtils.addChild(head, "RespondInfo", "");// 返回信息
        JDomExtUtils.addChild(head, "RecordTotal", "");// 最大条数
        JDomExtUtils.addChild(head, "RecordCount", "");// 返回的条数
        JDomExtUtils.addChild(head, "TransPatches", "");// 包数
        return head;
    }


}
