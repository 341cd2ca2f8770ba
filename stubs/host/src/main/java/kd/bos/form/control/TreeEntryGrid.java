/** Stand-in for the host platform's tree entry grid control. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    /** Selects a row: it becomes the entry's current row. */
    public void entryRowClick(int row) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
    }
}
