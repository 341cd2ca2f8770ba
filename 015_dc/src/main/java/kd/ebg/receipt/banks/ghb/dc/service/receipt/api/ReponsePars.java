/*
 * Parses the bank's UTF-8 XML replies for the two receipt calls. Both methods reject an empty
 * reply, read RSPCD and RSPMSG from the root, and continue only when RSPCD equals 000000 ignoring
 * case. Otherwise they throw ReceiptException with the code and the message joined. detailParser
 * maps each ROW child to a DetailInfo, and receiptParser returns the root's CONTENT text.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom.Element;

public class ReponsePars {
    public static List<DetailInfo> detailParser(String response){
        // Null or empty input is refused before any XML parsing is tried.
        if(StringUtils.isEmpty(response)){
            throw new ReceiptException(ResManager.loadKDString("银行返回响应报文为空","ReponsePars_0","ebg-receipt-banks-ghb-dc",new Object[0]));
        }
        Element root = JDomExtUtils.str2DocUTF8(response).getRootElement();
        String RSPCD = JDomExtUtils.getUnNullChildText(root,"RSPCD");
        String RSPMSG = JDomExtUtils.getUnNullChildText(root,"RSPMSG");
        // Any other code, including an absent RSPCD, leads to the exception in the else branch.
        if ("000000".equalsIgnoreCase(RSPCD)){
            List<DetailInfo> result = new ArrayList<>(16);
            // Only direct ROW children of the root are read, in document order, and no paging
            // fields are checked, so the list holds just the rows of this single reply.
            List<Element> rows  = root.getChildren("ROW");
            rows.forEach(row->{
                DetailInfo body = new DetailInfo();
                String DRCRFLAG = JDomExtUtils.getUnNullChildText(row, "DRCRFLAG");
                String TRNAMT = JDomExtUtils.getUnNullChildText(row, "TRNAMT");
                // The counterpart account is read with getChildText, while the other four fields
                // use getUnNullChildText.
                String OPPOACCTNO = JDomExtUtils.getChildText(row, "OPPOACCTNO");
                String TRNDT = JDomExtUtils.getUnNullChildText(row, "TRNDT");
                String HOSTSEQNO = JDomExtUtils.getUnNullChildText(row, "HOSTSEQNO");
                body.setDRCRFLAG(DRCRFLAG);
                body.setTRNAMT(TRNAMT);
                body.setOPPOACCTNO(OPPOACCTNO);
                body.setTRNDT(TRNDT);
                body.setHOSTSEQNO(HOSTSEQNO);
                result.add(body);
            });
            return result;
        }else{
            // The two localized fragments are joined, so the exception text carries both the
            // bank's code and its message.
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。响应码：%s","ReponsePars_3","ebg-receipt-banks-ghb-dc",new Object[0]), RSPCD)
                    + String.format(ResManager.loadKDString("响应消息：%s","ReponsePars_4","ebg-receipt-banks-ghb-dc",new Object[0]), RSPMSG));
        }
    }

    public static String receiptParser(String response){
        if(StringUtils.isEmpty(response)){
            throw new ReceiptException(ResManager.loadKDString("银行返回响应报文为空","ReponsePars_0","ebg-receipt-banks-ghb-dc",new Object[0]));
        }
        Element root = JDomExtUtils.str2DocUTF8(response).getRootElement();
        String RSPCD = JDomExtUtils.getUnNullChildText(root,"RSPCD");
        String RSPMSG = JDomExtUtils.getUnNullChildText(root,"RSPMSG");
        if ("000000".equalsIgnoreCase(RSPCD)){
            // Only CONTENT is returned, and any other elements in a success reply are ignored.
            String CONTENT = JDomExtUtils.getUnNullChildText(root,"CONTENT");
            return CONTENT;
        }else{
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。响应码：%s","ReponsePars_3","ebg-receipt-banks-ghb-dc",new Object[0]), RSPCD)
                    + String.format(ResManager.loadKDString("响应消息：%s","ReponsePars_4","ebg-receipt-banks-ghb-dc",new Object[0]), RSPMSG));
        }
    }
}
