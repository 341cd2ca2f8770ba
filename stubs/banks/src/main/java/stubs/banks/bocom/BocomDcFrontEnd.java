/**
 * Stand-in for the BOCOM_DC bank's daily receipt push (003_dc): the bank sends no messages, it drops one batch zip per
 * customer and day, {@code <customNo>_<yyyyMMdd>.zip}, where SFTP and the front-end file service serve it. This class
 * builds those batches from a folder of receipt files into that folder's root.
 */
package stubs.banks.bocom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Zip;

/**
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's name carries the
 * transaction: {@code <JournalNo>_<SeqNo>_<Amount>_<D|C>[_<OppAccNo>].pdf}, e.g. {@code 2024001_1_150.00_D_6222001.pdf}.
 * <p>
 * The batch {@code <customNo>_<yyyyMMdd>.zip} holds one {@code <accNo>_<yyyyMMdd>.zip} per account with receipts that
 * day; each holds the account's receipt files and the summary {@code <accNo>_<yyyyMMdd>.txt} (UTF-8, fields separated
 * by "|!", a title line in the new format, then one line per receipt file):
 * {@code 交易日期|!交易时间|!交易流水号|!回单序号|!交易金额|!借贷标志|!对方账号|!对方户名|!回单文件名}.
 */
public class BocomDcFrontEnd {

    public static final String HEADER = "交易日期|!交易时间|!交易流水号|!回单序号|!交易金额|!借贷标志|!对方账号|!对方户名|!回单文件名";

    private static final String SEPARATOR = "|!";

    private BocomDcFrontEnd() {
    }

    /**
     * Drops the customer's batch of the day into the folder's root and returns it, or null when no account has
     * receipts that day.
     */
    public static Path publish(Path root, String customNo, LocalDate day) {
        ReceiptFolder folder = new ReceiptFolder(root);
        String date = ReceiptFolder.DAY.format(day);
        Map<String, byte[]> batch = new LinkedHashMap<>();
        for (String accNo : folder.accounts()) {
            List<Path> files = folder.files(accNo, day);
            if (!files.isEmpty()) {
                batch.put(accNo + "_" + date + ".zip", accountZip(accNo, date, files));
            }
        }
        if (batch.isEmpty()) {
            return null;
        }
        return folder.drop("", customNo + "_" + date + ".zip", Zip.of(batch));
    }

    private static byte[] accountZip(String accNo, String date, List<Path> files) {
        StringBuilder summary = new StringBuilder(HEADER).append("\r\n");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            String[] fields = ReceiptFolder.fields(file, "1", "0.00", "D", "");
            summary.append(String.join(SEPARATOR, date, "", fields[0], fields[1], fields[2], fields[3], fields[4], "", name))
                    .append("\r\n");
            entries.put(name, ReceiptFolder.read(file));
        }
        entries.put(accNo + "_" + date + ".txt", summary.toString().getBytes(StandardCharsets.UTF_8));
        return Zip.of(entries);
    }

    /**
     * {@code BocomDcFrontEnd <sftpPort> <folder> <customNo> [filePort]}: drops the batch of every day the folder holds
     * receipts for, then serves the folder by SFTP (user receipt, password receipt) and the front-end file service
     * until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        StandInMain.usage(args, 3, "BocomDcFrontEnd <sftpPort> <folder> <customNo> [filePort]");
        Path root = Paths.get(args[1]);
        TreeSet<LocalDate> days = new TreeSet<>();
        try (Stream<Path> dirs = Files.walk(root, 2)) {
            dirs.filter(p -> root.relativize(p).getNameCount() == 2 && Files.isDirectory(p))
                    .map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d{8}"))
                    .forEach(n -> days.add(LocalDate.parse(n, ReceiptFolder.DAY)));
        }
        for (LocalDate day : days) {
            System.out.println("published " + publish(root, args[2], day));
        }
        FolderSftpServer sftp = FolderSftpServer.start(root, "receipt", "receipt", Integer.parseInt(args[0]));
        FrontFileService files = FrontFileService.start(root, StandInMain.port(args, 3));
        StandInMain.serve("BOCOM_DC stand-in: SFTP on 127.0.0.1:" + sftp.getPort() + ", file service on " + files.getPort()
                + ", serving " + root.toAbsolutePath());
    }
}
