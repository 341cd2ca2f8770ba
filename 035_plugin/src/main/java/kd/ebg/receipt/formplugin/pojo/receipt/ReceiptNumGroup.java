/*
 * Describes the bar series of the receipt count chart by label, summed field and colour. The
 * fields are public and are set only by the constructor. getDefaultGroups builds a new list on
 * each call, so a caller may add to or reorder it without affecting other callers.
 */
package kd.ebg.receipt.formplugin.pojo.receipt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * One bar series of the receipt count chart: its legend label, the summed download-task field it
 * shows and its colour.
 */
public class ReceiptNumGroup {

    public String groupName;
    public String fieldName;
    public String color;

    public ReceiptNumGroup(String groupName, String fieldName, String color) {
        this.groupName = groupName;
        this.fieldName = fieldName;
        this.color = color;
    }

    /**
     * Receipts, details, matched and uploaded counts.
     */
    public static List<ReceiptNumGroup> getDefaultGroups() {
        // Capacity 4 matches the four groups added below. The list order is the order in which
        // they are returned.
        List<ReceiptNumGroup> groups = new ArrayList<>(4);
        // Each label is loaded by its resource key from the ebg-receipt-formplugin resources when
        // the list is built, not once for the class. The field names are the download-task count
        // fields the chart sums.
        groups.add(new ReceiptNumGroup(ResManager.loadKDString("回单数", "ReceiptNumGroup_0", "ebg-receipt-formplugin"),
                "receipt_num", "#4E7BF2"));
        groups.add(new ReceiptNumGroup(ResManager.loadKDString("明细数", "ReceiptNumGroup_1", "ebg-receipt-formplugin"),
                "detail_num", "#FFB036"));
        groups.add(new ReceiptNumGroup(ResManager.loadKDString("匹配数", "ReceiptNumGroup_2", "ebg-receipt-formplugin"),
                "match_num", "#40C983"));
        groups.add(new ReceiptNumGroup(ResManager.loadKDString("上传数", "ReceiptNumGroup_3", "ebg-receipt-formplugin"),
                "upload_num", "#8F6EF0"));
        return groups;
    }
}
