/**
 * Stand-in for the ZJRC_DC bank's form relay (027_dc), which answers the receipt list 100025 and the receipt page 100024,
 * and for the front end's HTML-to-PDF service (bizType H2P), both from a folder of receipt files.
 */
package stubs.banks.zjrc;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;

/**
 * Two HTTP servers on 127.0.0.1:
 * <ul>
 * <li>the relay ({@code POST}, any path): body {@code tranCode=<code>&url=<...>&transData=<URL-encoded UTF-8 XML
 * ebank{reqHead, reqBody}>}; answers UTF-8:
 * <ul>
 * <li>100025 (accountNo, beginDate, warrantType, warrantSign, businessType; tellerSeqNo/subTranFlow of the last row
 * already received when paging): {@code ebank{resHead{retCode=0000, errMsg}, resBody{tellerSeqNo, subTranFlow, flag,
 * date, yqElecWarrantList{row{tellerSeqNo, subTranFlow, transferTime}}}}}, at most {@value #PAGE_SIZE} rows, flag 0
 * when more follow; no row gives retCode EB0404 "记录未找到";</li>
 * <li>100024 (warrantType, accountNo, yqElecWarrantFlowNoList/reqBody{tellerSeqNo, subTranFlow, date}): the HTML
 * receipt page ({@code <caption>银企电子回单</caption>}) showing the receipt and carrying the receipt file as a
 * {@code data:application/pdf;base64,} object, or a page saying 记录未找到;</li>
 * </ul></li>
 * <li>the front end's service ({@code POST}, any path): {@code simulator{head{bizType=H2P}, body{reqPara{fileName,
 * fileContent=<html>}}}} answers {@code simulator{head{rspcode=BIZ_SUCCESS, rspMsg}, body{rspPara{fileContent=<base64
 * PDF>}}}}: the PDF is the document the page carries.</li>
 * </ul>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accountNo>/<yyyyMMdd>/}); a file's name carries the
 * receipt: {@code <tellerSeqNo>_<subTranFlow>[_<warrantType>-<warrantSign>-<businessType>].pdf}, e.g.
 * {@code 100200300_1.pdf} (type 01-1-01 when absent) or {@code 100200301_1_03-2-01.pdf}.
 */
public class ZjrcDcFrontEnd implements AutoCloseable {

    public static final int PAGE_SIZE = 5;
    public static final String SUCCESS = "0000";
    public static final String NOT_FOUND = "EB0404";
    public static final String ERR_REQUEST = "EB0009";
    public static final String CAPTION = "<caption>银企电子回单</caption>";
    private static final String PDF_DATA = "data:application/pdf;base64,";

    private final ReceiptFolder folder;
    private StandInHttpServer relay;
    private StandInHttpServer frontEnd;

    private ZjrcDcFrontEnd(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the relay at the port and the front end's service at frontPort (0 = any free port) over the folder. */
    public static ZjrcDcFrontEnd start(int port, int frontPort, Path folder) {
        ZjrcDcFrontEnd standIn = new ZjrcDcFrontEnd(new ReceiptFolder(folder));
        standIn.relay = StandInHttpServer.start(port, Map.of("/", standIn::relay));
        standIn.frontEnd = StandInHttpServer.start(frontPort, Map.of("/", ZjrcDcFrontEnd::htmlToPdf));
        return standIn;
    }

    public int getPort() {
        return relay.getPort();
    }

    public int getFrontPort() {
        return frontEnd.getPort();
    }

    @Override
    public void close() {
        relay.close();
        frontEnd.close();
    }

    /** {@code ZjrcDcFrontEnd <port> <frontPort> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 3, "ZjrcDcFrontEnd <port> <frontPort> <folder>");
        ZjrcDcFrontEnd standIn = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
        StandInMain.serve("ZJRC_DC stand-in: relay on 127.0.0.1:" + standIn.getPort() + ", front end (H2P) on 127.0.0.1:"
                + standIn.getFrontPort() + ", serving " + Paths.get(args[2]).toAbsolutePath());
    }

    private void relay(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String form = new String(StandInHttpServer.body(exchange), StandardCharsets.UTF_8);
            int data = form.indexOf("transData=");
            String tranCode = form.startsWith("tranCode=") ? form.substring(9, form.indexOf('&')) : "";
            Element request = parse(URLDecoder.decode(form.substring(data + 10), StandardCharsets.UTF_8));
            Element body = Xml.child(request, "reqBody");
            if ("100025".equals(tranCode)) {
                answer = list(body);
            } else if ("100024".equals(tranCode)) {
                answer = page(body);
            } else {
                answer = reply(ERR_REQUEST, "不支持的交易码[" + tranCode + "]", "");
            }
        } catch (Exception e) {
            answer = reply(ERR_REQUEST, "报文格式错误：" + e.getMessage(), "");
        }
        StandInHttpServer.answer(exchange, 200, "text/html;charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String list(Element body) {
        String accNo = Xml.text(body, "accountNo");
        LocalDate date = LocalDate.parse(Xml.text(body, "beginDate"), ReceiptFolder.DAY);
        String type = Xml.text(body, "warrantType") + "-" + Xml.text(body, "warrantSign") + "-" + Xml.text(body, "businessType");
        String after = Xml.text(body, "tellerSeqNo") + "_" + Xml.text(body, "subTranFlow");
        List<String[]> rows = new ArrayList<>();
        for (Path file : folder.files(accNo, date)) {
            String[] receipt = receipt(file);
            if (receipt[2].equals(type)) {
                rows.add(receipt);
            }
        }
        int first = 0;
        for (int i = 0; i < rows.size(); i++) {
            if ((rows.get(i)[0] + "_" + rows.get(i)[1]).equals(after)) {
                first = i + 1;
            }
        }
        if (first >= rows.size()) {
            return reply(NOT_FOUND, "记录未找到", "");
        }
        int end = Math.min(first + PAGE_SIZE, rows.size());
        StringBuilder list = new StringBuilder();
        for (String[] row : rows.subList(first, end)) {
            list.append("<row><tellerSeqNo>").append(Xml.esc(row[0])).append("</tellerSeqNo><subTranFlow>").append(Xml.esc(row[1]))
                    .append("</subTranFlow><transferTime>").append(ReceiptFolder.DAY.format(date)).append("</transferTime></row>");
        }
        String[] last = rows.get(end - 1);
        return reply(SUCCESS, "", "<tellerSeqNo>" + Xml.esc(last[0]) + "</tellerSeqNo><subTranFlow>" + Xml.esc(last[1])
                + "</subTranFlow><flag>" + (end < rows.size() ? "0" : "1") + "</flag><date>" + ReceiptFolder.DAY.format(date)
                + "</date><yqElecWarrantList>" + list + "</yqElecWarrantList>");
    }

    private String page(Element body) {
        String accNo = Xml.text(body, "accountNo");
        Element flow = Xml.child(Xml.child(body, "yqElecWarrantFlowNoList"), "reqBody");
        String seq = Xml.text(flow, "tellerSeqNo");
        String sub = Xml.text(flow, "subTranFlow");
        String day = Xml.text(flow, "date");
        LocalDate date = LocalDate.parse(day, ReceiptFolder.DAY);
        for (Path file : folder.files(accNo, date)) {
            String[] receipt = receipt(file);
            if (receipt[0].equals(seq) && receipt[1].equals(sub)) {
                String content = ReceiptFolder.base64(file);
                return "<html><head><meta charset=\"UTF-8\"><title>银企电子回单</title></head><body><table>" + CAPTION
                        + "<tr><td>账号</td><td>" + Xml.esc(accNo) + "</td></tr><tr><td>交易日期</td><td>" + day
                        + "</td></tr><tr><td>柜员流水号</td><td>" + Xml.esc(seq) + "</td></tr><tr><td>子交易流水号</td><td>" + Xml.esc(sub)
                        + "</td></tr><tr><td>回单类型</td><td>" + receipt[2] + "</td></tr></table><object type=\"application/pdf\" data=\""
                        + PDF_DATA + content + "\"></object>"
                        + "<button class=\"submit\" id=\"printBtn\">打&nbsp;&nbsp;印</button>"
                        + "<button class=\"reset\" id=\"close\">关&nbsp;&nbsp;闭</button></body></html>";
            }
        }
        return "<html><body>记录未找到</body></html>";
    }

    private static void htmlToPdf(HttpExchange exchange) throws IOException {
        String code = "BIZ_SUCCESS";
        String msg = "";
        String pdf = "";
        try {
            Element request = parse(new String(StandInHttpServer.body(exchange), StandardCharsets.UTF_8));
            String html = Xml.text(Xml.child(Xml.child(request, "body"), "reqPara"), "fileContent");
            int start = html.indexOf(PDF_DATA);
            if (!"H2P".equals(Xml.text(Xml.child(request, "head"), "bizType"))) {
                code = "BIZ_FAIL";
                msg = "不支持的业务类型";
            } else if (start < 0) {
                code = "BIZ_FAIL";
                msg = "页面中没有回单";
            } else {
                start += PDF_DATA.length();
                pdf = html.substring(start, html.indexOf('"', start));
            }
        } catch (Exception e) {
            code = "BIZ_FAIL";
            msg = "报文格式错误：" + e.getMessage();
        }
        String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><simulator><head><rspcode>" + code + "</rspcode><rspMsg>"
                + Xml.esc(msg) + "</rspMsg></head><body><rspPara><fileContent>" + pdf + "</fileContent></rspPara></body></simulator>";
        StandInHttpServer.answer(exchange, 200, "text/xml;charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** tellerSeqNo, subTranFlow, warrantType-warrantSign-businessType from the file's name. */
    private static String[] receipt(Path file) {
        return ReceiptFolder.fields(file, "1", "01-1-01");
    }

    private static String reply(String retCode, String errMsg, String resBody) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ebank><resHead><retCode>" + retCode + "</retCode><errMsg>"
                + Xml.esc(errMsg) + "</errMsg></resHead><resBody>" + resBody + "</resBody></ebank>";
    }

    private static Element parse(String xml) throws Exception {
        return Xml.parse(xml.getBytes(StandardCharsets.UTF_8));
    }
}
