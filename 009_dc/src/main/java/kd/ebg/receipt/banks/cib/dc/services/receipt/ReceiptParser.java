/*
 * Turns a bank transaction-detail XML reply into a ReceiptResponseEB with one ReceiptInfo per
 * STMTTRN entry. The status code under SECURITIES_MSGSRSV1/SCUSTSTMTTRNRS is checked first. Then
 * the statement currency is read once and each entry is copied into a ReceiptInfo, together with a
 * JSON snapshot of that entry. A map local to the call keeps receipt numbers unique within one
 * reply.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cib.dc.services.CIB_DC_Parser;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.match.MatchRule;

import org.jdom.Element;

/**
 * @Description : 转账回单解析类
 */
public class ReceiptParser {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptParser.class);
    /**
     * 解析交易明细报文，生成回单信息列表。
     * 银行返回码6421时返回空列表，其他非0返回码抛出异常。
     * @param  responseStr
     * @return
     */

    public static ReceiptResponseEB parse(ReceiptRequest request, String responseStr) {
        ReceiptResponseEB response = new ReceiptResponseEB();
        // Stays 0 unless one of the two successful returns below sets it; each failure path throws
        // instead.
        response.setCompleteFlag(0);
        Element root = CIB_DC_Parser.parseString2Root(responseStr);
        /**
         * 网银解析回执
         */
        Element eb1 = root.getChild("SECURITIES_MSGSRSV1");
        // A reply lacking this node is rejected with a service exception before any further
        // lookup.
        if(eb1 ==null){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行未返回SECURITIES_MSGSRSV1节点银企平台无法解析,查询回单失败。如需了解详情请联系银行客户经理。","ReceiptParser_0", "ebg-receipt-banks-cib-dc", new Object[0]));
        }
        Element eb = eb1.getChild("SCUSTSTMTTRNRS");
        Element status = eb.getChild("STATUS");
        String iRetCode = status.getChildTextTrim("CODE");
        String msg = status.getChildTextTrim("MESSAGE");
        // Code 6421 counts as a finished query with no data, so an empty list and complete flag 1
        // are returned; any other code except 0 throws with the bank's code and message.
        if ("6421".equals(iRetCode)) {
            response.setCompleteFlag(1);
            List<ReceiptInfo> infosList = new ArrayList<>(16);
            response.setReceiptInfos(infosList);
            return response;
        } else if (!"0".equals(iRetCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的状态码：%1$s状态描述：%2$s表示查询失败。如需了解详情请联系银行客户经理。","ReceiptParser_4", "ebg-receipt-banks-cib-dc", new Object[0]),iRetCode,msg));
        }
        Element stmtrs = eb.getChild("SCUSTSTMTRS");
        String CurrType = stmtrs.getChildText("CURDEF");
        Element tranList = stmtrs.getChild("TRANLIST");
        List localList = tranList.getChildren("STMTTRN");
        List<ReceiptInfo> receiptInfoList = new ArrayList<>(16);
        // Counts earlier uses of each receipt number in this reply; the first use is stored as 0.
        Map<String,Integer> countMap = new HashMap<>(16);
        for (Iterator iterator = localList.iterator(); iterator.hasNext(); ) {
            ReceiptInfo rInfo = new ReceiptInfo();
            Element e = (Element) iterator.next();
            String sTransAmount = e.getChildTextTrim("BALAMT");
            String RecipAccNo = e.getChildText("CORRELATE_ACCTID");///对方账号
           String RecipName = e.getChildText("CORRELATE_NAME");//对方户名
            String RecipBankName = e.getChildText("CORRELATE_BANKNAME");//对方账户的开户行名称
            String Summary = e.getChildText("MEMO");//用途
            // When the purpose contains @KD, the marker and the 8 characters before it are
            // removed: "pay 12345678@KDx" has @KD at index 12, giving "pay " + "x" = "pay x". An
            // empty purpose leaves useCn unset.
            if (!EBGStringUtils.isEmpty(Summary)) {
                int index = Summary.indexOf("@KD");
                String first = null;
                String last = null;
                if(index != -1){
                    first = Summary.substring(0, index - 8);
                    last = Summary.substring(index + 3);
                    rInfo.setUseCn(first + "" + last);
                }else {
                    rInfo.setUseCn(Summary);
                }

            }
            // DTACCT is cut at the first 'T' and its dashes removed, so YYYY-MM-DDThh:mm:ss
            // becomes YYYYMMDD, which feeds the receipt number and transDate.
            String Time = e.getChildText("DTACCT");//交易时间
            Time = Time.substring(0, Time.indexOf("T"));
            Time = Time.replace("-", "");
            String ATTACHINFO = e.getChildText("ATTACHINFO");//交易流水号
            String CreditAmount = e.getChildText("TRNAMT");//入账金额

            rInfo.setAccNo(request.getAccNo());//账号
            rInfo.setOppAccNo(RecipAccNo);
            rInfo.setOppAccName(RecipName);
            rInfo.setOppBankName(RecipBankName);
            // DEBIT puts TRNAMT in debit and zero in credit, CREDIT sets only credit, and any
            // other type sets neither, though amount always takes TRNAMT.
            if ("DEBIT".equals(e.getChildText("TRNTYPE"))) {
                rInfo.setDebitAmount(CreditAmount);
                rInfo.setCreditAmount("0");
            }
            if ("CREDIT".equals(e.getChildText("TRNTYPE"))) {
                rInfo.setCreditAmount(CreditAmount);
            }
            rInfo.setCurrency(CurrType);
            String accNo = request.getAccNo();
            String transDate = Time;
            rInfo.setFileFlag("0");
            rInfo.setTranSerialNo(ATTACHINFO);

            // serialNo is added only to the stored JSON; the receipt number below is derived from
            // the unmodified jsonStr.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(e);
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            jsonObject.put("serialNo", ATTACHINFO);
            rInfo.setJson(jsonObject.toJSONString());

            String receiptNo = MatchRule.getInstance().getReceiptMatchNo(accNo, transDate, jsonStr);
            // Repeats get a four-digit counter suffix: the first keeps the bare number, the second
            // becomes number-0001, the third number-0002.
            if(countMap.containsKey(receiptNo)){
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo,count);
                receiptNo += "-" + String.format("%04d",count);
            }else {
                countMap.put(receiptNo,0);
            }
            rInfo.setReceiptNo(receiptNo);
            rInfo.setAmount(CreditAmount);
            rInfo.setTransDate(Time);
            rInfo.setTranSerialNo(ATTACHINFO);
            receiptInfoList.add(rInfo);
        }
        response.setReceiptInfos(receiptInfoList);
        response.setCompleteFlag(1);
        return response;
    }
}
