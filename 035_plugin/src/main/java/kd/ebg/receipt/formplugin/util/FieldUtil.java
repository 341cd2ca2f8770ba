/*
 * Turns a parameter's definition into FieldAp metadata for the config page. getName, getDesc,
 * getSourceNames and getDefaultValue choose the text to show. Each create method builds the shared
 * part through createDynamicFieldBase (key, caption, editor kind, required, read-only,
 * description) and then adds what its editor needs: combo choices, a maximum length or the
 * password flag. setIntegerFieldApDataScope adds a range to a field that is already built.
 */
package kd.ebg.receipt.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.control.FieldAp;
import kd.ebg.receipt.common.constant.MultiLangEnumBridge;

/**
 * Builds the field metadata of parameters on the config page. The ml* helpers prefer the
 * localized texts and fall back to the plain ones.
 */
public class FieldUtil {

    /**
     * A non-null mlName wins even when name is also set. With both null the result is null.
     */
    public static String getName(MultiLangEnumBridge mlName, String name) {
        return mlName == null ? name : mlName.loadKDString();
    }

    /**
     * The description lines, one per line.
     */
    public static String getDesc(List<MultiLangEnumBridge> mlDesc, String desc) {
        // An empty localized list counts as absent, so the plain desc is returned as given, null
        // included.
        if (mlDesc == null || mlDesc.isEmpty()) {
            return desc;
        }
        // For example, two bridges give their two texts separated by a single newline.
        return String.join("\n", texts(mlDesc));
    }

    public static List<String> getSourceNames(List<MultiLangEnumBridge> mlSourceNames, List<String> sourceNames) {
        // Without localized names, the given plain list itself is returned, which may be null.
        if (mlSourceNames == null || mlSourceNames.isEmpty()) {
            return sourceNames;
        }
        return texts(mlSourceNames);
    }

    /**
     * Never null: an empty list when there are no defaults.
     */
    public static List<String> getDefaultValue(List<MultiLangEnumBridge> mlDefaultValues, List<String> defaultValues) {
        // Localized defaults win when not empty. Otherwise the plain list itself is returned, and
        // only a null becomes a new empty list.
        if (mlDefaultValues != null && !mlDefaultValues.isEmpty()) {
            return texts(mlDefaultValues);
        }
        return defaultValues == null ? new ArrayList<>(0) : defaultValues;
    }

    /**
     * A combo whose choices pair sourceValues and sourceNames by position; a choice with no value
     * takes its name as the value.
     */
    public static FieldAp createComboField(String name, String key, boolean readonly, boolean mustInput, String desc,
                                           List<String> sourceValues, List<String> sourceNames) {
        // createDynamicFieldBase takes mustInput before readonly, the reverse of this method's
        // parameter order, so the two are passed in its order here.
        FieldAp fieldAp = createDynamicFieldBase(name, key, mustInput, readonly, FieldType.COMBO, desc);
        // The choice count follows sourceNames, so null names give a combo with no choices and
        // extra sourceValues are dropped. For example, names [A, B] with values [1] give the
        // choices 1 for A and B for B.
        if (sourceNames != null) {
            for (int i = 0; i < sourceNames.size(); i++) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(sourceNames.get(i)));
                item.setValue(sourceValues != null && i < sourceValues.size() ? sourceValues.get(i) : sourceNames.get(i));
                fieldAp.getComboItems().add(item);
            }
        }
        return fieldAp;
    }

    /**
     * Sets only what every editor shares. The field type is the FieldType's name text, such as
     * select for COMBO.
     */
    public static FieldAp createDynamicFieldBase(String name, String key, boolean mustInput, boolean readonly,
                                                 FieldType fieldType, String desc) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFieldType(fieldType.getName());
        fieldAp.setMustInput(mustInput);
        fieldAp.setReadOnly(readonly);
        fieldAp.setDescription(desc);
        return fieldAp;
    }

    /**
     * The range of an integer field; 0 and 0 mean no range.
     */
    public static void setIntegerFieldApDataScope(FieldAp fieldAp, int minValue, int maxValue) {
        // Only the pair 0 and 0 is left unset. Any other pair is set as given, so 0 and 5 gives
        // the range 0 to 5.
        if (minValue != 0 || maxValue != 0) {
            fieldAp.setMinValue(minValue);
            fieldAp.setMaxValue(maxValue);
        }
    }

    /**
     * maxLength 0 or less means no limit.
     */
    public static FieldAp createTextareaField(String name, String key, boolean mustInput, boolean readonly,
                                              int maxLength, String desc) {
        FieldAp fieldAp = createDynamicFieldBase(name, key, mustInput, readonly, FieldType.TEXTAREA, desc);
        // A length of 0 or less leaves the FieldAp's own limit untouched.
        if (maxLength > 0) {
            fieldAp.setMaxLength(maxLength);
        }
        return fieldAp;
    }

    public static FieldAp createTextField(String name, String key, boolean readonly, boolean mustInput, String desc,
                                          boolean isPassword) {
        FieldAp fieldAp = createDynamicFieldBase(name, key, mustInput, readonly, FieldType.TEXT, desc);
        // The password flag is set in both cases, false as well as true.
        fieldAp.setPassword(isPassword);
        return fieldAp;
    }

    /**
     * Loads each bridge's text in list order into a new list sized to the input.
     */
    private static List<String> texts(List<MultiLangEnumBridge> bridges) {
        List<String> texts = new ArrayList<>(bridges.size());
        for (MultiLangEnumBridge bridge : bridges) {
            texts.add(bridge.loadKDString());
        }
        return texts;
    }
}
