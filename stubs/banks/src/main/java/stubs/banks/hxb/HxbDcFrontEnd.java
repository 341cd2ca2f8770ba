/**
 * Stand-in for the HXB_DC bank's front-end server (018_dc): answers the receipt list xhj8035, the receipt file xhj8036
 * and the receipt query xhj5003 from a folder of receipt files.
 */
package stubs.banks.hxb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubs.banks.common.ReceiptFolder;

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
 * The client writes dates with the pattern "YYYY-MM-DD" (week-based year, day of year); the stand-in accepts that form
 * as well as a plain yyyy-MM-dd. An account the folder does not hold, or a receipt it does not hold, is answered with an
 * error code and message.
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
    private final ServerSocket serverSocket;

    private HxbDcFrontEnd(ReceiptFolder folder, ServerSocket serverSocket) {
        this.folder = folder;
        this.serverSocket = serverSocket;
    }

    /** Starts the front end on 127.0.0.1 at the port (0 = any free port) over the folder. */
    public static HxbDcFrontEnd start(int port, Path folder) {
        try {
            HxbDcFrontEnd frontEnd = new HxbDcFrontEnd(new ReceiptFolder(folder),
                    new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
            Thread thread = new Thread(frontEnd::acceptLoop, "hxb-dc-stand-in");
            thread.setDaemon(true);
            thread.start();
            return frontEnd;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@code HxbDcFrontEnd <port> <folder>}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: HxbDcFrontEnd <port> <folder>");
            System.exit(2);
        }
        HxbDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("HXB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "hxb-dc-stand-in-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String answer;
            try {
                answer = answer(readRequest(in));
            } catch (RuntimeException e) {
                answer = ERR_REQUEST + "#" + e.getMessage() + "#" + END;
            }
            out.write(answer.getBytes(GBK));
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Reads up to the closing "@@@@" ('@' is never a GBK trail byte after '#' or '@', so the bytes tell the end). */
    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        int ats = 0;
        while (ats < END.length() && (b = in.read()) != -1) {
            bytes.write(b);
            ats = b == '@' ? ats + 1 : 0;
        }
        return new String(bytes.toByteArray(), GBK);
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
        for (LocalDate day : days(accNo, fields[2], fields[3])) {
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
        for (LocalDate day : days(accNo, fields[4], fields[4])) {
            for (Path file : folder.files(accNo, day)) {
                if (receipt(file)[0].equals(billCode)) {
                    byte[] content = folder.read(accNo, day, file.getFileName().toString());
                    return SUCCESS + "#" + Base64.getEncoder().encodeToString(content) + "#" + END;
                }
            }
        }
        return ERR_RECEIPT + "#回单[" + billCode + "]不存在#" + END;
    }

    private String query(String accNo, String[] fields) {
        LocalDate start = LocalDate.parse(fields[2].trim(), ReceiptFolder.DAY);
        LocalDate end = LocalDate.parse(fields[3].trim(), ReceiptFolder.DAY);
        List<String> details = new ArrayList<>();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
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

    /**
     * The days from start to end. A date is read as yyyy-MM-dd or, as the client writes it, "YYYY-MM-DD" (week-based
     * year, month, day of year); where that form fits more than one day, the one the folder has receipts for wins.
     */
    private List<LocalDate> days(String accNo, String start, String end) {
        LocalDate from = day(accNo, start.trim());
        LocalDate to = day(accNo, end.trim());
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            days.add(day);
        }
        return days;
    }

    private LocalDate day(String accNo, String text) {
        Set<LocalDate> candidates = new LinkedHashSet<>();
        try {
            candidates.add(LocalDate.parse(text, DASHED));
        } catch (RuntimeException e) {
            // not a calendar date: the week-based form
        }
        String[] parts = text.split("-");
        int year = Integer.parseInt(parts[0]);
        int dayOfYear = Integer.parseInt(parts[2]);
        DateTimeFormatter weekBased = DateTimeFormatter.ofPattern("YYYY-MM-DD");
        for (int y = year - 1; y <= year + 1; y++) {
            if (dayOfYear >= 1 && dayOfYear <= LocalDate.ofYearDay(y, 1).lengthOfYear()) {
                LocalDate day = LocalDate.ofYearDay(y, dayOfYear);
                if (weekBased.format(day).equals(text)) {
                    candidates.add(day);
                }
            }
        }
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("日期格式错误[" + text + "]");
        }
        for (LocalDate day : candidates) {
            if (!folder.files(accNo, day).isEmpty()) {
                return day;
            }
        }
        return candidates.iterator().next();
    }

    /** billCode, amount, flag, oppAccNo, oppName from the file's name. */
    private static String[] receipt(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String[] parts = (dot > 0 ? name.substring(0, dot) : name).split("_");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "0.00", parts.length > 2 ? parts[2] : "D",
                parts.length > 3 ? parts[3] : "-", parts.length > 4 ? parts[4] : "-"};
    }
}
