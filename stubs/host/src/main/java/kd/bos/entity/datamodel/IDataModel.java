/** Stand-in for the host platform's form data model: the values of a form's fields and entries. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel extends IEntryOperate {

    /** The head data of the form. */
    DynamicObject getDataEntity();

    Object getValue(String key);

    /** Sets a head field; a change is reported to the change listeners. */
    void setValue(String key, Object value);

    /** Sets a field of an entry row; a change is reported to the change listeners. */
    void setValue(String key, Object value, int row);

    void setDataChanged(boolean dataChanged);

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
