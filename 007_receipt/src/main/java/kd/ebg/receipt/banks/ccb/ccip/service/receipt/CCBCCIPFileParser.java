/*
 * Reads receipt file names split on "-" into account, date, receipt number, amount and
 * debit/credit flag, and builds such names in two layouts. The getters read fixed or searched
 * positions from the split parts supplied by AbstractFileParser. getReceiptNo and getAmount also
 * look up the push-mode setting for the bank login in the current EBContext and switch position or
 * value on it. The static builders write the date as eight digits at index 1.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.banks.ccb.ccip.BankBusinessConfig;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class CCBCCIPFileParser extends AbstractFileParser {

    private static final String FILE_SEPERATOR = "-";


    @Override
    public String getAccNo() {
        // The account is always the first part of the split name.
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        LocalDate date = null ;

        // Returns the first part that is exactly eight characters long and that LocalDateUtil can
        // parse; parts that fail to parse are skipped, and null is returned when none match.
        int len = getFileSplitLength();
        for (int i = 0; i < len; i++) {
            if (getParsedString(i).length() == 8) {
                try {
                    date = LocalDateUtil.parserDate(getParsedString(i));
                    break;
                } catch (Exception e) {
                }
            }
        }
        return date;
    }

    /**
     * Returns the index of the first eight-character part, or 2 when there is none; unlike getDate
     * it checks only the length, not that the part parses.
     */
    public int getDateIndex()
    {
        int dateIndex=2;
        int len = getFileSplitLength();
        for (int i = 0; i < len; i++) {
            if (getParsedString(i).length() == 8) {
                try {

                    dateIndex=i;
                    break;
                } catch (Exception e) {
                }
            }
        }
        return dateIndex;
    }

    @Override
    public String getReceiptNo() {
        // Non-push names keep the receipt number at index 2, right after account and date.
        String receiptNo = getParsedString(2);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        boolean isPushed =  EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, bankLoginId).getCcipPushMode().equals("true");
        // Pushed names take the part just after the date part; with the date at index 1 that is
        // index 2, and with the date at index 3 it would be index 4.
        if(isPushed){
            int dataIndex =getDateIndex();
           return getParsedString(dataIndex+1);
        }
        return receiptNo;
    }

    @Override
    public String getAmount() {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        boolean isPushed =  EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, bankLoginId).getCcipPushMode().equals("true");
        // For pushed files the amount is not read from the name, and "e" is returned instead.
        if(isPushed){
            return "e";
        }
        String amount = getParsedString(3);
        return amount;
    }

    @Override
    public String getCdFlag() {
        String cdFlag = "e";
        // Only with the new API is the flag read, from index 5; otherwise the placeholder "e" is
        // returned.
        if(BankBusinessConfig.isUserNewApi()) {
            cdFlag = getParsedString(5);
        }
        return cdFlag;
    }

    @Override
    public String getFileSplit() {
        return FILE_SEPERATOR;
    }

    @Override
    public String getBankVersion() {
        return "CCB_CCIP";
    }

    /**
     * 文件名格式：账号-交易日期-回单号-金额.pdf
     */
    public static String createFileName(String accNo, LocalDate transDate, String receiptNo, String amount) {
        StringBuilder sb = new StringBuilder();
        // BASIC_ISO_DATE gives the eight digits that getDate and getDateIndex look for; any part
        // containing "-" would shift every later index.
        sb.append(accNo)
                .append(FILE_SEPERATOR).append(transDate.format(DateTimeFormatter.BASIC_ISO_DATE))
                .append(FILE_SEPERATOR).append(receiptNo)
                .append(FILE_SEPERATOR).append(amount)
                .append(".pdf");
        return sb.toString();
    }

    /**
     * 文件名格式：账号-交易日期-流水号-金额-交易明细ID-借贷方向.pdf
     */
    public static String createFileNameByNewApi(String accNo, LocalDate transDate, String amount, String logNo, String tradeDetailId, String dbtCrDrcCd) {
        StringBuilder sb = new StringBuilder();
        // The parts line up with the getters: account 0, date 1, log number 2, amount 3, trade
        // detail id 4, and the direction code at 5, which getCdFlag reads.
        sb.append(accNo)
                .append(FILE_SEPERATOR).append(transDate.format(DateTimeFormatter.BASIC_ISO_DATE))
                .append(FILE_SEPERATOR).append(logNo)
                .append(FILE_SEPERATOR).append(amount)
                .append(FILE_SEPERATOR).append(tradeDetailId)
                .append(FILE_SEPERATOR).append(dbtCrDrcCd)
                .append(".pdf");
        return sb.toString();
    }
}
