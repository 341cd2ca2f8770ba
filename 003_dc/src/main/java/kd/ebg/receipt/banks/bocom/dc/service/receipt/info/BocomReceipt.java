package kd.ebg.receipt.banks.bocom.dc.service.receipt.info;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;

/**
 * One receipt line of a per-account summary file accNo_yyyyMMdd.txt (UTF-8, fields separated by "|!").
 * <p>
 * Old format: 交易日期|!交易时间|!交易流水号|!交易金额|!借贷标志|!对方账号|!对方户名|!回单文件名
 * <br>
 * New format (the header's fourth field is BOCOM_RECEIPT_SEQ): 交易日期|!交易时间|!交易流水号|!回单序号|!交易金额|!借贷标志|!对方账号|!对方户名|!回单文件名
 * <p>
 * The receipt is stored as accNo_交易日期_交易流水号_序号_交易金额.扩展名, which BocomDcFileParser reads; the
 * receipt number is 交易流水号@序号, where 序号 is the 回单序号 of the new format and the 交易时间 of the old one.
 */
public class BocomReceipt {

    private static final String SEPARATOR = "|!";

    private static final String NAME_SEPARATOR = "_";

    /**
     * 子包中的回单文件名
     */
    private String fileName;

    /**
     * 移到备份目录后的回单文件名
     */
    private String receiptName;

    public String getFileName() {
        return fileName;
    }

    public String getReceiptName() {
        return receiptName;
    }

    /**
     * The receipt of a summary line, or null when the line is not a receipt line (blank, too few
     * fields, or no file name).
     */
    public static BocomReceipt parse(String line, String accNo, boolean isNew) {
        String[] fields = EBGStringUtils.split(line == null ? null : line.trim(), SEPARATOR);
        // The old format has 8 fields and the new one has 9, with 回单序号 at index 3. Fields beyond
        // these are ignored.
        int count = isNew ? 9 : 8;
        if (fields.length < count) {
            return null;
        }
        String transDate = fields[0].trim();
        String journalNo = fields[2].trim();
        // The old format has no 回单序号, so 交易时间 takes its place in the stored name and receipt
        // number.
        String seqNo = isNew ? fields[3].trim() : fields[1].trim();
        String amount = fields[isNew ? 4 : 3].trim();
        // The file name is always the last expected field.
        String fileName = fields[count - 1].trim();
        if (EBGStringUtils.isEmpty(fileName) || EBGStringUtils.isEmpty(journalNo)) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 means a name like ".pdf" has no extension. Names without an extension
        // get ".pdf"; "r.PDF" keeps ".PDF".
        String extension = dot > 0 ? fileName.substring(dot) : ".pdf";
        BocomReceipt receipt = new BocomReceipt();
        receipt.fileName = fileName;
        // For example, acc 123, date D, journal J9, seq 2, amount 5.00 and file r.pdf give
        // 123_D_J9_2_5.00.pdf.
        receipt.receiptName = accNo + NAME_SEPARATOR + transDate + NAME_SEPARATOR + journalNo + NAME_SEPARATOR + seqNo
                + NAME_SEPARATOR + amount + extension;
        return receipt;
    }
}
