/** Stand-in for the host platform's field metadata: one field editor to be built at runtime. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private String fieldType;
    private boolean mustInput;
    private boolean readOnly;
    private boolean password;
    private String description;
    private Integer minValue;
    private Integer maxValue;
    private Integer maxLength;
    private final List<ComboItem> comboItems = new ArrayList<>();

    /** The kind of editor (text, integer, textarea, combo, ...). */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Range of a number field; null means no bound. */
    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    /** Longest text; null means no limit. */
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    /** The choices of a combo field. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = putBase(new LinkedHashMap<>(), "field");
        map.put("fieldType", fieldType);
        map.put("mustInput", mustInput);
        map.put("readOnly", readOnly);
        map.put("password", password);
        map.put("description", description);
        map.put("minValue", minValue);
        map.put("maxValue", maxValue);
        map.put("maxLength", maxLength);
        List<Map<String, Object>> items = new ArrayList<>();
        for (ComboItem comboItem : comboItems) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("value", comboItem.getValue());
            item.put("caption", comboItem.getCaption() == null ? null : comboItem.getCaption().getLocaleValue());
            items.add(item);
        }
        map.put("comboItems", items);
        return map;
    }

    /** The field's editor control, under the field's key. */
    @Override
    public Control buildRuntimeControl() {
        // Every field gets a TextEdit in this stub, whatever its fieldType, while the platform
        // builds the editor that matches the field's type, such as a combo editor for a combo
        // field.
        TextEdit edit = new TextEdit();
        edit.setKey(getKey());
        return edit;
    }
}
