/**
 * Stand-in for the ICBC_OPA bank's receipt push (020_opa): the bank pushes zips of the day's receipts to an SFTP folder;
 * this builds those zips from a folder of receipt files and serves them by SFTP and the front-end file service.
 */
package stubs.banks.icbc;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.banks.common.FolderSftpServer;
import stubs.banks.common.FrontFileService;
import stubs.banks.common.ReceiptFolder;
import stubs.banks.common.StandInMain;
import stubs.banks.common.Zip;

/**
 * Receipts are read from a {@link ReceiptFolder} ({@code <root>/<accNo>/<yyyyMMdd>/}); a file's receipt number is its
 * name up to the first {@code _} or {@code .}. {@link #pack} writes, into the push folder, the zips in the layout of
 * the bank login's {@code pushFileType}:
 * <ul>
 * <li>MASTER_OLD_VERSION: {@code <cisNo>_<yyyyMMdd>_1_00000.zip} per day, entries {@code <accNo>_<yyyyMMdd>_<receiptNo>.PDF};</li>
 * <li>MASTER_NEW_VERSION: {@code <cisNo>_<yyyyMMdd>_1_00001.zip} per day, entries
 * {@code <accNo>_<yyyyMMdd>_<receiptNo>_0000#0001#00001#00000001_<nnnnn>.pdf};</li>
 * <li>BJ_VERSION: {@code <yyyyMMdd>.zip} per day, entries {@code <nnnnn>_<accNo>_001_<receiptNo>_<yyyy-MM-dd>_<nnnnnnnnnnnn>.pdf};</li>
 * <li>OFD: {@code 00004_<cisNo>_<accNo>_001_<yyyyMMdd>_acc_1.zip} per account and day, entries
 * {@code <accNo>_001_<receiptNo>_<yyyyMMdd>_acc.ofd}.</li>
 * </ul>
 */
public final class IcbcOpaPushFolder {

    private IcbcOpaPushFolder() {
    }

    /** Writes the push zips of every account and day of the folder into pushDir; returns the zips' names. */
    public static List<String> pack(Path folder, Path pushDir, String cisNo, String pushFileType) {
        ReceiptFolder receipts = new ReceiptFolder(folder);
        Map<String, Map<String, byte[]>> zips = new LinkedHashMap<>();
        for (String accNo : receipts.accounts()) {
            for (LocalDate date : receipts.dates(accNo)) {
                int n = 0;
                for (Path file : receipts.files(accNo, date)) {
                    n++;
                    String receiptNo = file.getFileName().toString().split("[_.]")[0];
                    String zip = zipName(pushFileType, cisNo, accNo, date);
                    zips.computeIfAbsent(zip, k -> new LinkedHashMap<>())
                            .put(entryName(pushFileType, accNo, date, receiptNo, n), ReceiptFolder.read(file));
                }
            }
        }
        Map<String, byte[]> packed = new LinkedHashMap<>();
        zips.forEach((name, entries) -> packed.put(name, Zip.of(entries)));
        return new ReceiptFolder(pushDir).dropAll(packed);
    }

    private static String zipName(String type, String cisNo, String accNo, LocalDate date) {
        String day = ReceiptFolder.DAY.format(date);
        switch (type) {
            case "MASTER_OLD_VERSION":
                return cisNo + "_" + day + "_1_00000.zip";
            case "BJ_VERSION":
                return day + ".zip";
            case "OFD":
                return "00004_" + cisNo + "_" + accNo + "_001_" + day + "_acc_1.zip";
            default:
                return cisNo + "_" + day + "_1_00001.zip";
        }
    }

    private static String entryName(String type, String accNo, LocalDate date, String receiptNo, int n) {
        String day = ReceiptFolder.DAY.format(date);
        switch (type) {
            case "MASTER_OLD_VERSION":
                return accNo + "_" + day + "_" + receiptNo + ".PDF";
            case "BJ_VERSION":
                return String.format("%05d_%s_001_%s_%s_%012d.pdf", n, accNo, receiptNo, DateTimeFormatter.ISO_LOCAL_DATE.format(date), n);
            case "OFD":
                return accNo + "_001_" + receiptNo + "_" + day + "_acc.ofd";
            default:
                return String.format("%s_%s_%s_0000#0001#00001#00000001_%05d.pdf", accNo, day, receiptNo, n);
        }
    }

    /**
     * {@code IcbcOpaPushFolder <folder> <pushDir> <cisNo> <pushFileType> <sftpPort> <user> <password> <frontPort>}: packs
     * the zips and serves pushDir by SFTP and the front-end file service until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInMain.usage(args, 8, "IcbcOpaPushFolder <folder> <pushDir> <cisNo> <pushFileType> <sftpPort> <user> <password> <frontPort>");
        Path pushDir = Paths.get(args[1]);
        System.out.println("ICBC_OPA push zips: " + pack(Paths.get(args[0]), pushDir, args[2], args[3]));
        FolderSftpServer sftp = FolderSftpServer.start(pushDir, args[5], args[6], Integer.parseInt(args[4]));
        FrontFileService front = FrontFileService.start(pushDir, Integer.parseInt(args[7]));
        StandInMain.serve("SFTP on 127.0.0.1:" + sftp.getPort() + ", front-end file service on 127.0.0.1:" + front.getPort()
                + ", serving " + pushDir.toAbsolutePath());
    }
}
