/** Stand-in for the host platform's entry (grid) operations of a data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IEntryOperate {

    /** Appends a new row to the entry and returns its index. */
    int createNewEntryRow(String entryKey);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    /** The row that has the focus, -1 if none. */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
