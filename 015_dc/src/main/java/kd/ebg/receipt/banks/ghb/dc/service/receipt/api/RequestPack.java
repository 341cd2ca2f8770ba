/*
 * Builds the UTF-8 XML request bodies for the two receipt calls. Each method loads the customer
 * number from GhbDcCommConfig for the given bank login, stamps today's date as ENTWORKDT and a
 * fresh sequence as ENTSEQNO, adds the call's fields under a ROOT element in a fixed order, and
 * serializes the document.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt.api;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.banks.ghb.dc.service.receipt.GhbDcCommConfig;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class RequestPack {
    public static String receiptDetailt(String acNo, String transDate, String bankLogin){
        String TRNCD = "ZTSA63Q03";
        GhbDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(GhbDcCommConfig.class, bankLogin);
        String CUSTNO = config.getCUSTNO();
        // BASIC_ISO_DATE on a LocalDateTime gives yyyyMMdd with no offset, and the date comes from
        // the system clock at build time, not from the transaction date.
        String ENTWORKDT = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // A new sequence is generated on every call rather than reused.
        String ENTSEQNO = Sequence.gen18Sequence();
        Element root = JDomExtUtils.createRoot("ROOT");
        JDomUtils.addChild(root,"TRNCD",TRNCD);
        JDomUtils.addChild(root,"CUSTNO",CUSTNO);
        JDomUtils.addChild(root,"ENTWORKDT",ENTWORKDT);
        JDomUtils.addChild(root,"ENTSEQNO",ENTSEQNO);
        JDomUtils.addChild(root,"ACCTNO",acNo);
        // The counterpart, direction and amount filters are sent as empty elements rather than
        // left out.
        JDomUtils.addChild(root,"TOACCTNO","");
        JDomUtils.addChild(root,"TOACCTNAME","");
        JDomUtils.addChild(root,"RCVPAYFLAG","");
        JDomUtils.addChild(root,"MINTRNAMT","");
        JDomUtils.addChild(root,"MAXTRNAMT","");
        // The begin date and end date are both transDate, so the window is exactly one day.
        JDomUtils.addChild(root,"BGNDT",transDate);
        JDomUtils.addChild(root,"ENDDT",transDate);
        // Rows start at 1 and the requested count is very large, so the whole day is asked for in
        // one reply.
        JDomUtils.addChild(root,"BGNROWNO","1");
        JDomUtils.addChild(root,"RQROWNUM","999999999999");
        JDomUtils.addChild(root,"ORDERTYPE","");
        return JDomUtils.doc2StrUTF8(new Document(root));
    }

    public static String receiptDownload(String TRNDT,String TRNSEQNO, String ACCTNO,String RCVACCTNO,String bankLogin){
        String TRNCD = "ZTSA63Q24";
        GhbDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(GhbDcCommConfig.class, bankLogin);
        String CUSTNO = config.getCUSTNO();
        String ENTWORKDT = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String ENTSEQNO = Sequence.gen18Sequence();
        Element root = JDomExtUtils.createRoot("ROOT");
        JDomUtils.addChild(root,"TRNCD",TRNCD);
        JDomUtils.addChild(root,"CUSTNO",CUSTNO);
        JDomUtils.addChild(root,"ENTWORKDT",ENTWORKDT);
        JDomUtils.addChild(root,"ENTSEQNO",ENTSEQNO);
        JDomUtils.addChild(root,"BILLNO","");
        // TRNSEQNO and RCVACCTNO receive the host sequence and counterpart account that
        // ReceiptFileDownloadImpl.pack passes in.
        JDomUtils.addChild(root,"TRNDT",TRNDT);
        JDomUtils.addChild(root,"TRNSEQNO",TRNSEQNO);
        JDomUtils.addChild(root,"ACCTNO",ACCTNO);
        JDomUtils.addChild(root,"RCVACCTNO",RCVACCTNO);
        JDomUtils.addChild(root,"QUERYTYPE","2");
        String request = JDomUtils.doc2StrUTF8(new Document(root));
        return request;
    }
}
