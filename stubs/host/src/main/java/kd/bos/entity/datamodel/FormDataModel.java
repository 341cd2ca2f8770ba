/** Stand-in for the host platform's data model: a form's head values and entry rows, held in DynamicObjects. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

/**
 * Head fields live in the data entity. Entries (grids) are declared with their fields; a field
 * name belongs to one entry. Every value change is reported to the change listeners (the form's
 * plugins) as propertyChanged.
 */
public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, List<String>> entryFields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private boolean dataChanged;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Declares an entry and its fields; the fields are text, empty on a new row. */
    public void addEntry(String entryKey, String... fieldNames) {
        entryFields.put(entryKey, Arrays.asList(fieldNames));
        entries.put(entryKey, new DynamicObjectCollection(new DynamicObjectType(entryKey, Arrays.asList(fieldNames))));
        currentRows.put(entryKey, -1);
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        changed(key, old, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject rowEntity = getEntryRowEntity(entryOf(key), row);
        Object old = rowEntity.get(key);
        rowEntity.set(key, value);
        changed(key, old, value);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        for (String field : entryFields.get(entryKey)) {
            row.set(field, "");
        }
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
        dataChanged = true;
    }

    /** Removes one row (what the host's delete-row operation does once no plugin cancelled it). */
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        currentRows.put(entryKey, -1);
        dataChanged = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = entries.get(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("no entry " + entryKey);
        }
        return rows;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        getEntryEntity(entryKey);
        return currentRows.get(entryKey);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        getEntryEntity(entryKey);
        currentRows.put(entryKey, row);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    private String entryOf(String field) {
        for (Map.Entry<String, List<String>> entry : entryFields.entrySet()) {
            for (String name : entry.getValue()) {
                if (name.equalsIgnoreCase(field)) {
                    return entry.getKey();
                }
            }
        }
        throw new IllegalArgumentException("no entry has field " + field);
    }

    private void changed(String key, Object old, Object value) {
        if (Objects.equals(old, value)) {
            return;
        }
        dataChanged = true;
        FieldProp property = new FieldProp();
        property.setName(key);
        PropertyChangedArgs args = new PropertyChangedArgs(property);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }
}
