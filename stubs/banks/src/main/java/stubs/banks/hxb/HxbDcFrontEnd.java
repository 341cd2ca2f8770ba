/**
 * Stand-in for the HXB_DC bank's front-end server (018_dc): answers the receipt list xhj8035, the receipt file xhj8036
 * and the receipt query xhj5003 from a folder of receipt files.
 */
package stubs.banks.hxb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubs.banks.common.MessageFrames;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInMain;
import stubs.banks.common.StandInTcpServer;

/**
 * Plain TCP on 127.0.0.1, GBK text: every field is followed by {@code #} and a message ends with {@code @@@@}; the
 * answer is written and the connection closed (the client reads to the end of the stream).
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * receipt: {@code <billCode>_<amount>_<D|C>[_<oppAccNo>[_<oppName>]].pdf}, e.g. {@code 5001_100.00_D_6222001_ACME.pdf}
 * (D: the account pays, C: it receives).
 * <ul>
 * <li>xhj8035 (acc, start, end, ..., start record, page size, reserved): {@code 000000#count#total#startRecord#pageSize#
 * acc#start#end#detail#...#@@@@}, one detail per receipt {@code acc|date|amount|flag|CNY|oppAcc|oppName|oppBankNo|
 * oppBank|billType|billCode|printTimes|custMemo|comment|fileId|fileUrl}; {@code EL4418} when the page holds none.</li>
 * <li>xhj8036 (billCode, 1, acc, date, ...): {@code 000000#<base64 of the file>#@@@@}.</li>
 * <li>xhj5003 (acc, start yyyyMMdd, end yyyyMMdd, ...): {@code 000000#count#detail#...#@@@@}, one detail per receipt
 * {@code payerName|payerAcc|payerBank|amount|use|payeeName|payeeAcc|payeeBank|billCode|yyyy-MM-dd|serialNo|flag},
 * flag 1 = the account pays, 2 = it receives; {@code EL4418} when there is none.</li>
 * </ul>
 * Dates in xhj8035 and xhj8036 are yyyy-MM-dd; another form is refused. An account the folder does not hold, or a
 * receipt it does not hold, is answered with an error code and message.
 */
public class HxbDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String SUCCESS = "000000";
    public static final String NO_DATA = "EL4418";
    public static final String ERR_ACCOUNT = "EL0001";
    public static final String ERR_RECEIPT = "EL0002";
    public static final String ERR_REQUEST = "EL0009";
    private static final String END = "@@@@";
    private static final DateTimeFormatter DASHED = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final ReceiptFolder folder;
    private StandInTcpServer server;

    private HxbDcFrontEnd(ReceiptFolder folder) {
        this.folder = folder;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static HxbDcFrontEnd start(int port, Path folder) {
        HxbDcFrontEnd frontEnd = new HxbDcFrontEnd(new ReceiptFolder(folder));
        frontEnd.server = StandInTcpServer.start(port, "hxb-dc-stand-in", frontEnd::serve);
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.close();
    }

    /** {@code HxbDcFrontEnd <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 2, "HxbDcFrontEnd <port> <folder>");
        HxbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        StandInMain.serve("HXB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    /** The request runs up to the closing "@@@@" ('@' is never a GBK trail byte after '#' or '@', so the bytes tell the end). */
    private void serve(InputStream in, OutputStream out) throws IOException {
        String answer;
        try {
            answer = answer(new String(MessageFrames.readThrough(in, new byte[0], END.getBytes(GBK)), GBK));
        } catch (RuntimeException e) {
            answer = ERR_REQUEST + "#" + e.getMessage() + "#" + END;
        }
        out.write(answer.getBytes(GBK));
    }

    private String answer(String request) {
        String[] fields = request.split("#", -1);
        String code = fields[0].trim();
        String accNo = fields.length > 1 ? fields[1] : "";
        if (!folder.hasAccount(accNo) && !"xhj8036".equals(code)) {
            return ERR_ACCOUNT + "#账号[" + accNo + "]未开通电子回单查询#" + END;
        }
        switch (code) {
            case "xhj8035":
                return list(accNo, fields);
            case "xhj8036":
                return file(fields);
            case "xhj5003":
                return query(accNo, fields);
            default:
                return ERR_REQUEST + "#不支持的交易码[" + code + "]#" + END;
        }
    }

    private String list(String accNo, String[] fields) {
        List<String> details = new ArrayList<>();
        for (LocalDate day : days(fields[2], fields[3])) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = receipt(file);
                details.add(String.join("|", accNo, DASHED.format(day), r[1], r[2], "CNY", r[3], r[4], "0", "-", "01",
                        r[0], "0", "-", "-", r[0], file.getFileName().toString()));
            }
        }
        int startRecord = Math.max(1, Integer.parseInt(fields[9].trim()));
        int pageSize = Integer.parseInt(fields[10].trim());
        List<String> page = details.subList(Math.min(startRecord - 1, details.size()),
                Math.min(startRecord - 1 + pageSize, details.size()));
        if (page.isEmpty()) {
            return NO_DATA + "#没有符合条件的记录#" + END;
        }
        StringBuilder answer = new StringBuilder(SUCCESS).append('#').append(page.size()).append('#').append(details.size())
                .append('#').append(startRecord).append('#').append(pageSize).append('#').append(accNo)
                .append('#').append(fields[2]).append('#').append(fields[3]).append('#');
        for (String detail : page) {
            answer.append(detail).append('#');
        }
        return answer.append(END).toString();
    }

    private String file(String[] fields) {
        String billCode = fields[1];
        String accNo = fields[3];
        for (LocalDate day : days(fields[4], fields[4])) {
            Path file = folder.find(accNo, day, billCode);
            if (file != null) {
                return SUCCESS + "#" + ReceiptFolder.base64(file) + "#" + END;
            }
        }
        return ERR_RECEIPT + "#回单[" + billCode + "]不存在#" + END;
    }

    private String query(String accNo, String[] fields) {
        List<String> details = new ArrayList<>();
        for (LocalDate day : ReceiptFolder.days(fields[2].trim(), fields[3].trim())) {
            for (Path file : folder.files(accNo, day)) {
                String[] r = receipt(file);
                boolean pays = "D".equalsIgnoreCase(r[2]);
                String self = String.join("|", accNo, accNo, "华夏银行");
                String opp = String.join("|", r[4], r[3], "-");
                String[] payer = (pays ? self : opp).split("\\|");
                String[] payee = (pays ? opp : self).split("\\|");
                details.add(String.join("|", payer[0], payer[1], payer[2], r[1], "-", payee[0], payee[1], payee[2], r[0],
                        DASHED.format(day), serialNo(r[0]), pays ? "1" : "2"));
            }
        }
        if (details.isEmpty()) {
            return NO_DATA + "#没有符合条件的记录#" + END;
        }
        StringBuilder answer = new StringBuilder(SUCCESS).append('#').append(details.size()).append('#');
        for (String detail : details) {
            answer.append(detail).append('#');
        }
        return answer.append(END).toString();
    }

    /** The digits of the bill code as the transaction's serial number (0 when it has none). */
    private static String serialNo(String billCode) {
        String digits = billCode.replaceAll("\\D", "");
        return digits.isEmpty() ? "0" : String.valueOf(Integer.parseInt(digits.length() > 9 ? digits.substring(digits.length() - 9) : digits));
    }

    /** The days from start to end, each written yyyy-MM-dd. */
    private static List<LocalDate> days(String start, String end) {
        return ReceiptFolder.days(day(start.trim()), day(end.trim()));
    }

    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text, DASHED);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("日期格式错误[" + text + "]");
        }
    }

    /** billCode, amount, flag, oppAccNo, oppName from the file's name. */
    private static String[] receipt(Path file) {
        return ReceiptFolder.fields(file, "0.00", "D", "-", "-");
    }
}
