package kd.ebg.receipt.formplugin.util;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Fills one row of the receipt statistics by date.
 */
public class ReceiptStatisticsUtil {

    /**
     * Copies the summed counts of one day (the first row of statistics; 0 when there is none)
     * into the row and adds the rates as percentages with two decimals: complete_pc receipts per
     * detail, match_pc and upload_pc matched and uploaded receipts per receipt. A rate over a count
     * of 0 is 0.00%.
     */
    public static void buildStatisticsResult(DynamicObjectCollection statistics, DynamicObject row) {
        // Only the first row is read; any further rows are ignored.
        DynamicObject sums = statistics == null || statistics.isEmpty() ? null : statistics.get(0);
        int receiptNum = sums == null ? 0 : sums.getInt("receipt_num");
        int detailNum = sums == null ? 0 : sums.getInt("detail_num");
        int matchNum = sums == null ? 0 : sums.getInt("match_num");
        int uploadNum = sums == null ? 0 : sums.getInt("upload_num");
        row.set("receipt_num", receiptNum);
        row.set("detail_num", detailNum);
        row.set("match_num", matchNum);
        row.set("upload_num", uploadNum);
        row.set("complete_pc", percent(receiptNum, detailNum));
        row.set("match_pc", percent(matchNum, receiptNum));
        row.set("upload_pc", percent(uploadNum, receiptNum));
    }

    private static String percent(int part, int whole) {
        // Computed in double, so a count multiplied by 100 cannot overflow int. For example, 3 of
        // 8 gives 37.50%.
        double rate = whole == 0 ? 0D : part * 100D / whole;
        // Locale.ROOT keeps a dot as the decimal mark whatever the user's locale. %% prints the
        // percent sign itself.
        return String.format(Locale.ROOT, "%.2f%%", rate);
    }
}
