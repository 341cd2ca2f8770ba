/** Stand-in for the host platform's entry grid control: shows the rows of one entry of the model. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;

/** The grid's key is the key of the entry it shows. */
public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Set<Integer> lockedRows = new TreeSet<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public String getEntryKey() {
        return getKey();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public Set<Integer> getLockedRows() {
        return lockedRows;
    }
}
