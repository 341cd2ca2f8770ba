/**
 * Stand-in for the CIB_DC bank's front-end server (009_dc): answers the FOX messages ELECTRONICRECEIPTTRNRQ (receipt
 * batch), ASYNRECEIPTINFOTRNRQ (the batch's files) and SCUSTSTMTTRNRQ (statement, for the receipt query) over HTTP, and
 * serves the batch's zip on its file port through the file-transfer SDK's framing (netbank.firm stand-in), all from a
 * folder of receipt files.
 */
package stubs.banks.cib;

import com.sun.net.httpserver.HttpExchange;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import netbank.firm.handler.DefaultFileChannelInitializer;
import netbank.firm.handler.DefaultResponseFileHandler;
import netbank.firm.model.DownloadRequest;
import netbank.firm.model.FileBlock;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInHttpServer;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Xml;
import stubs.banks.common.Zip;

/**
 * HTTP on 127.0.0.1 (any path), GBK XML rooted {@code FOX}: the sign-on {@code SIGNONMSGSRQV1/SONRQ{CID, USERID,
 * USERPASS}} and one transaction under {@code SECURITIES_MSGSRQV1}; the answer carries {@code SIGNONMSGSRSV1} and the
 * transaction's {@code ...TRNRS{TRNUID, STATUS{CODE, MESSAGE}, ...}}, CODE 0 for success.
 * <p>
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <serialNo>_<amount>_<D|C>[_<oppAccNo>[_<oppName>]].pdf} (D: the account pays, C: it receives).
 * <ul>
 * <li>ELECTRONICRECEIPTTRNRQ (ACCTID, RECEIPTDATE yyyy-MM-dd): {@code RSBODY/CLT_REF_NO} = {@code B<yyyyMMdd><acc>};
 * a second submission for the same account and date answers {@value #ERR_BATCH_EXISTS}, MESSAGE
 * {@value #BATCH_EXISTS} followed by that number.</li>
 * <li>ASYNRECEIPTINFOTRNRQ (RQBODY[@PAGE], CLT_REF_NO): {@code RSBODY[@MORE=N]/CONTENT{FILE_NAME, FILE_ID}}, one zip
 * of the day's receipts: FILE_ID {@code F<yyyyMMdd><acc>}, FILE_NAME FILE_ID + ".zip"; no CONTENT when the day has
 * none.</li>
 * <li>SCUSTSTMTTRNRQ (ACCTFROM/ACCTID, INCTRAN{DTSTART, DTEND, PAGE}): {@code SCUSTSTMTRS{CURDEF, TRANLIST[@MORE]/
 * STMTTRN*}}, {@value #PAGE_SIZE} a page, one STMTTRN per receipt of the range; CODE 6421 when the range has none.</li>
 * </ul>
 * File port: a {@link DownloadRequest} for FILE_ID/FILE_NAME is answered with the zip's blocks (entries
 * {@code <yyyyMMdd><serialNo>.pdf}), or a refusal when the id names no receipts. A CID other than the one the stand-in
 * was started with, or an account the folder does not hold, is answered with an error code and message.
 */
public class CibDcFrontEnd implements AutoCloseable {

    public static final Charset GBK = Charset.forName("GBK");
    public static final String SUCCESS = "0";
    public static final String NO_DATA = "6421";
    public static final String ERR_SIGNON = "15500";
    public static final String ERR_ACCOUNT = "6402";
    public static final String ERR_BATCH = "6403";
    public static final String ERR_BATCH_EXISTS = "6404";
    public static final String BATCH_EXISTS = "该批次已存在，批次号：";
    public static final String ERR_REQUEST = "2000";
    public static final int PAGE_SIZE = 20;
    private static final DateTimeFormatter DASHED = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final ReceiptFolder folder;
    private final String cid;
    private final Set<String> batches = ConcurrentHashMap.newKeySet();
    private StandInHttpServer server;
    private EventLoopGroup fileGroup;
    private Channel fileChannel;

    private CibDcFrontEnd(ReceiptFolder folder, String cid) {
        this.folder = folder;
        this.cid = cid;
    }

    /**
     * Starts the front end on 127.0.0.1: messages at port, files at filePort (0 = any free port), over the folder; cid
     * is the customer code it accepts (null = any).
     */
    public static CibDcFrontEnd start(int port, int filePort, Path folder, String cid) {
        CibDcFrontEnd frontEnd = new CibDcFrontEnd(new ReceiptFolder(folder), cid);
        frontEnd.server = StandInHttpServer.start(port, Map.of("/", frontEnd::handle));
        frontEnd.fileGroup = new NioEventLoopGroup(1);
        try {
            frontEnd.fileChannel = new ServerBootstrap().group(frontEnd.fileGroup).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            channel.pipeline().addLast(new DefaultFileChannelInitializer(), frontEnd.new FileRequestHandler(),
                                    new DefaultResponseFileHandler());
                        }
                    }).bind("127.0.0.1", filePort).sync().channel();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            frontEnd.close();
            throw new IllegalStateException(e);
        }
        return frontEnd;
    }

    public int getPort() {
        return server.getPort();
    }

    public int getFilePort() {
        return ((InetSocketAddress) fileChannel.localAddress()).getPort();
    }

    @Override
    public void close() {
        server.close();
        if (fileChannel != null) {
            fileChannel.close().syncUninterruptibly();
        }
        fileGroup.shutdownGracefully();
    }

    /** {@code CibDcFrontEnd <port> <filePort> <folder> [CID]}: runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 3, "CibDcFrontEnd <port> <filePort> <folder> [CID]");
        CibDcFrontEnd frontEnd = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]), StandInMain.arg(args, 3));
        StandInMain.serve("CIB_DC stand-in on 127.0.0.1:" + frontEnd.getPort() + ", files on 127.0.0.1:"
                + frontEnd.getFilePort() + ", serving " + Paths.get(args[2]).toAbsolutePath());
    }

    // ---- messages

    private void handle(HttpExchange exchange) throws IOException {
        Document answer;
        try {
            Element request = Xml.parse(new String(StandInHttpServer.body(exchange), GBK));
            answer = answer(request);
        } catch (Exception e) {
            answer = fox("SONRS", ERR_REQUEST, "报文格式错误：" + e.getMessage());
        }
        StandInHttpServer.answer(exchange, 200, "application/x-fox;charset=GBK", toBytes(answer));
    }

    private Document answer(Element request) throws Exception {
        Element signOn = Xml.child(Xml.child(request, "SIGNONMSGSRQV1"), "SONRQ");
        Element transaction = firstElement(Xml.child(request, "SECURITIES_MSGSRQV1"));
        if (transaction == null) {
            return fox("SONRS", ERR_REQUEST, "缺少交易");
        }
        String rs = transaction.getTagName().replaceAll("RQ$", "RS");
        if (cid != null && !cid.equals(Xml.text(signOn, "CID"))) {
            return fox(rs, ERR_SIGNON, "企业客户号[" + Xml.text(signOn, "CID") + "]签到失败");
        }
        switch (transaction.getTagName()) {
            case "ELECTRONICRECEIPTTRNRQ":
                return batch(rs, Xml.child(transaction, "RQBODY"));
            case "ASYNRECEIPTINFOTRNRQ":
                return files(rs, Xml.child(transaction, "RQBODY"));
            case "SCUSTSTMTTRNRQ":
                return statement(rs, Xml.child(transaction, "SCUSTSTMTRQ"));
            default:
                return fox(rs, ERR_REQUEST, "不支持的交易[" + transaction.getTagName() + "]");
        }
    }

    private Document batch(String rs, Element body) throws Exception {
        String accNo = Xml.text(body, "ACCTID");
        if (!folder.hasAccount(accNo)) {
            return fox(rs, ERR_ACCOUNT, "账号[" + accNo + "]未开通电子回单服务");
        }
        LocalDate date = LocalDate.parse(Xml.text(body, "RECEIPTDATE"), DASHED);
        String ref = "B" + ReceiptFolder.DAY.format(date) + accNo;
        if (!batches.add(ref)) {
            return fox(rs, ERR_BATCH_EXISTS, BATCH_EXISTS + ref);
        }
        Document answer = fox(rs, SUCCESS, "");
        Xml.add(rsBody(answer, rs), "CLT_REF_NO", ref);
        return answer;
    }

    private Document files(String rs, Element body) throws Exception {
        String ref = Xml.text(body, "CLT_REF_NO");
        Object[] day = accountAndDate(ref, 'B');
        if (day == null) {
            return fox(rs, ERR_BATCH, "批次号[" + ref + "]不存在");
        }
        Document answer = fox(rs, SUCCESS, "");
        Element rsBody = rsBody(answer, rs);
        rsBody.setAttribute("MORE", "N");
        int page = (int) Xml.number(body.getAttribute("PAGE"), 1);
        if (page <= 1 && !folder.files((String) day[0], (LocalDate) day[1]).isEmpty()) {
            String fileId = "F" + ref.substring(1);
            Element content = Xml.add(rsBody, "CONTENT", null);
            Xml.add(content, "FILE_NAME", fileId + ".zip");
            Xml.add(content, "FILE_ID", fileId);
        }
        return answer;
    }

    private Document statement(String rs, Element query) throws Exception {
        String accNo = Xml.text(Xml.child(query, "ACCTFROM"), "ACCTID");
        if (!folder.hasAccount(accNo)) {
            return fox(rs, ERR_ACCOUNT, "账号[" + accNo + "]不存在");
        }
        Element range = Xml.child(query, "INCTRAN");
        List<LocalDate> days = ReceiptFolder.days(LocalDate.parse(Xml.text(range, "DTSTART"), DASHED),
                LocalDate.parse(Xml.text(range, "DTEND"), DASHED));
        int page = (int) Math.max(Xml.number(Xml.text(range, "PAGE"), 1), 1);
        List<Element> rows = new ArrayList<>();
        Document answer = fox(rs, SUCCESS, "");
        BigDecimal balance = BigDecimal.ZERO;
        for (LocalDate day : days) {
            for (Path file : folder.files(accNo, day)) {
                String[] receipt = ReceiptFolder.fields(file, "0.00", "D", "", "");
                BigDecimal amount = new BigDecimal(receipt[1]);
                boolean debit = "D".equals(receipt[2]);
                balance = debit ? balance.subtract(amount) : balance.add(amount);
                Element row = answer.createElement("STMTTRN");
                Xml.add(row, "TRNTYPE", debit ? "DEBIT" : "CREDIT");
                Xml.add(row, "DTACCT", DASHED.format(day) + "T00:00:00");
                Xml.add(row, "TRNAMT", receipt[1]);
                Xml.add(row, "BALAMT", balance.toPlainString());
                Xml.add(row, "CORRELATE_ACCTID", receipt[3]);
                Xml.add(row, "CORRELATE_NAME", receipt[4]);
                Xml.add(row, "CORRELATE_BANKNAME", "");
                Xml.add(row, "ATTACHINFO", receipt[0]);
                Xml.add(row, "MEMO", debit ? "付款" : "收款");
                rows.add(row);
            }
        }
        int first = (page - 1) * PAGE_SIZE;
        if (first >= rows.size()) {
            return fox(rs, NO_DATA, "没有符合条件的记录");
        }
        Element statement = Xml.add(transactionRs(answer, rs), "SCUSTSTMTRS", null);
        Xml.add(statement, "CURDEF", "CNY");
        Element list = Xml.add(statement, "TRANLIST", null);
        list.setAttribute("MORE", first + PAGE_SIZE < rows.size() ? "Y" : "N");
        for (Element row : rows.subList(first, Math.min(first + PAGE_SIZE, rows.size()))) {
            list.appendChild(row);
        }
        return answer;
    }

    // ---- files

    /** Resolves a file request to the day's zip and hands it to the SDK's sending handler behind it. */
    private final class FileRequestHandler extends SimpleChannelInboundHandler<DownloadRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DownloadRequest request) throws IOException {
            Object[] day = accountAndDate(request.getFileId(), 'F');
            if (day == null || folder.files((String) day[0], (LocalDate) day[1]).isEmpty()) {
                ctx.writeAndFlush(FileBlock.refusal(ERR_BATCH, "文件[" + request.getFileId() + "]不存在"))
                        .addListener(ChannelFutureListener.CLOSE);
                return;
            }
            Path zip = Files.createTempDirectory("cib-dc-file").resolve(request.getFileId() + ".zip");
            Files.write(zip, zip((String) day[0], (LocalDate) day[1]));
            DefaultResponseFileHandler sender = ctx.pipeline().get(DefaultResponseFileHandler.class);
            ChannelPromise sent = ctx.newPromise();
            sent.addListener(future -> {
                Files.deleteIfExists(zip);
                Files.deleteIfExists(zip.getParent());
            });
            sender.setSendFile(new File(zip.toString()));
            sender.setBlockSize(request.getBlockSize());
            sender.setStartBlockId(request.getStartNum());
            sender.setPromise(sent);
            ctx.fireChannelRead(request);
        }
    }

    private byte[] zip(String accNo, LocalDate date) {
        return Zip.of(folder.files(accNo, date), file -> {
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            return ReceiptFolder.DAY.format(date) + ReceiptFolder.fields(file)[0] + (dot > 0 ? name.substring(dot) : "");
        });
    }

    /** The account and date of a batch or file id ({@code <prefix><yyyyMMdd><accNo>}), null when it is not one. */
    private Object[] accountAndDate(String id, char prefix) {
        if (id == null || id.length() <= 9 || id.charAt(0) != prefix) {
            return null;
        }
        try {
            LocalDate date = LocalDate.parse(id.substring(1, 9), ReceiptFolder.DAY);
            String accNo = id.substring(9);
            return folder.hasAccount(accNo) ? new Object[]{accNo, date} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- XML

    /** A FOX answer: a successful sign-on, and the transaction rs with its status (rs "SONRS": the sign-on's status). */
    private static Document fox(String rs, String code, String message) {
        Document document = Xml.document("FOX");
        document.setXmlStandalone(true);
        Element root = document.getDocumentElement();
        Element signOn = Xml.add(Xml.add(root, "SIGNONMSGSRSV1", null), "SONRS", null);
        boolean signOnFailed = "SONRS".equals(rs);
        status(signOn, signOnFailed ? code : SUCCESS, signOnFailed ? message : "");
        Xml.add(signOn, "DTSERVER", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        if (!signOnFailed) {
            Element transaction = Xml.add(Xml.add(root, "SECURITIES_MSGSRSV1", null), rs, null);
            Xml.add(transaction, "TRNUID", String.valueOf(System.nanoTime()));
            status(transaction, code, message);
        }
        return document;
    }

    private static void status(Element parent, String code, String message) {
        Element status = Xml.add(parent, "STATUS", null);
        Xml.add(status, "CODE", code);
        Xml.add(status, "SEVERITY", SUCCESS.equals(code) ? "INFO" : "ERROR");
        Xml.add(status, "MESSAGE", message);
    }

    private static Element transactionRs(Document answer, String rs) {
        return Xml.child(Xml.child(answer.getDocumentElement(), "SECURITIES_MSGSRSV1"), rs);
    }

    private static Element rsBody(Document answer, String rs) {
        return Xml.add(transactionRs(answer, rs), "RSBODY", null);
    }

    private static Element firstElement(Element parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static byte[] toBytes(Document document) {
        return Xml.toBytes(document, GBK.name(), true);
    }
}
