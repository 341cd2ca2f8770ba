/*
 * Builds the GBK XML requests sent to the bank: a one-day detail query that asks for a summary
 * file, and a single-receipt query keyed by a host serial number. Both share one head element from
 * headPack and one framing. The XML declaration is stripped, and the result is prefixed with a
 * 10-digit zero-padded length and the marker "00". The parsers skip those 12 characters before
 * reading the response XML.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt.util;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.DlbDcCommonConfig;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

import org.jdom.Element;

public class ReceiptPacker {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPacker.class);

    /**
     * The start and end date both come from the task's single transaction date, so each call
     * queries one day for the task's account. The bank login's config supplies the cms_corp_no for
     * the body. The head's file_flag is "0" here, while receiptPack uses "1".
     */
    public static String detailtPack(DownloadListTask task) {
        String tr_code = "416B200110A";
        DlbDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(DlbDcCommonConfig.class, task.getBankLoginId());
        String acno = task.getAccNo();
        String start_date = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String end_date = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String cms_corp_no = config.getCms_corp_no();

        Element root = JDomExtUtils.createRoot("ap");
        JDomUtils.addChild(root, headPack(tr_code, "0"));
        Element body = JDomUtils.addChild(root, "body");

        JDomUtils.addChild(body, "cur_code", "01");
        JDomUtils.addChild(body, "acno", acno);
        JDomUtils.addChild(body, "start_date", start_date);
        JDomUtils.addChild(body, "end_date", end_date);
        JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);

        String request = null;
        try {
            // Serialised without indentation or line separators. SocketSender sends the request
            // with a trailing newline, so extra line breaks inside the XML would change both the
            // content and the byte length.
            request = JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK");
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("root转换成String异常；",
                    "ReceiptPacker_0", "ebg-receipt-banks-dlb-dc"), e);
        }
        // The declaration is removed before the length is taken, so the length prefix counts only
        // the XML that is sent after the marker.
        request = request.replace("<?xml version=\"1.0\" encoding=\"GBK\"?>", "");
        // The result is the 10-digit length, then "00", then the XML, in that order.
        return xmlHead(request) + "00" + request;
    }

    /**
     * Asks for the receipt of one transaction, identified by its host serial number and accounting
     * date; host_serial_no normally comes from the summary file read by
     * ReceiptParser.detailParser. The date in the body is the task's transaction date, while the
     * head's tr_acdt is today's date.
     */
    public static String receiptPack(DownloadListTask task, String host_serial_no) {
        String tr_code = "416B3012";
        String acno = task.getAccNo();
        String tr_acdt = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        Element root = JDomExtUtils.createRoot("ap");
        JDomUtils.addChild(root, headPack(tr_code, "1"));
        Element body = JDomUtils.addChild(root, "body");

        JDomUtils.addChild(body, "tr_acdt", tr_acdt);
        JDomUtils.addChild(body, "acno", acno);
        JDomUtils.addChild(body, "host_serial_no", host_serial_no);

        String request = null;
        try {
            request = JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK");
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("root转换成String异常；",
                    "ReceiptPacker_0", "ebg-receipt-banks-dlb-dc"), e);
        }
        request = request.replace("<?xml version=\"1.0\" encoding=\"GBK\"?>", "");
        return xmlHead(request) + "00" + request;
    }

    public static Element headPack(String tr_code, String file_flag) {
        // req_no is the first three characters of the generated sequence plus a 17-character
        // millisecond timestamp. That gives a 20-character request number, provided the sequence
        // has at least three characters.
        String randomNum = ((Sequence.gen16NumSequence()) + "").substring(0, 3);
        String localTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
        String req_no = randomNum + localTime;
        String tr_acdt = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String tr_time = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
        Element head = new Element("head");
        JDomUtils.addChild(head, "tr_code", tr_code);
        // These head fields are sent as empty elements; the body's cms_corp_no carries the
        // corporate number for detail queries.
        JDomUtils.addChild(head, "cms_corp_no", "");
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", req_no);
        JDomUtils.addChild(head, "tr_acdt", tr_acdt);
        JDomUtils.addChild(head, "tr_time", tr_time);
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "0");
        JDomUtils.addChild(head, "file_flag", file_flag);
        JDomUtils.addChild(head, "Reserved1", "");
        JDomUtils.addChild(head, "Reserved", "");
        return head;
    }

    //报文头，10位xml长度
    public static String xmlHead(String request) {
        // The length counts GBK bytes, as the body is sent, plus 2 for the "00" marker.
        String msgLen = String.valueOf(request.getBytes(Charset.forName("GBK")).length + 2);
        // Example: XML of 300 GBK bytes gives 302, and the loop adds seven zeros to make
        // "0000000302". A length with ten or more digits is returned unpadded.
        String requestLen = msgLen;
        try {

            for (int i = 0; i < (10 - msgLen.length()); i++) {//左补"0"
                requestLen = '0' + requestLen;
            }
            return requestLen;
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
    }


}
