package kd.ebg.receipt.common.framework.properties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import kd.ebg.receipt.common.constant.MultiLangEnumBridge;
import kd.ebg.receipt.common.constant.PropertiesOptions;

/**
 * A group of configuration items stored under one property name and config ID. The constants are
 * the shared yes/no option lists that implementing configs use unqualified; stored values are the
 * strings "true" and "false", paired by position with the display names.
 */
public interface PropertyConfig {

    /**
     * Display names for yes and no, in that order, so they pair by position with trueFalseEN.
     */
    List<MultiLangEnumBridge> mlTrueFalseCN = Collections.unmodifiableList(Arrays.asList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME));

    /**
     * Resolved once when the interface is initialised, so the language is fixed then;
     * mlTrueFalseCN keeps the names unresolved.
     */
    List<String> trueFalseCN = Collections.unmodifiableList(Arrays.asList(PropertiesOptions.YES_NAME.loadKDString(), PropertiesOptions.NO_NAME.loadKDString()));

    /**
     * No comes first; pair with falseTrueEN so names and values still line up.
     */
    List<String> falseTrueCN = Collections.unmodifiableList(Arrays.asList(PropertiesOptions.NO_NAME.loadKDString(), PropertiesOptions.YES_NAME.loadKDString()));

    List<String> trueFalseEN = Collections.unmodifiableList(Arrays.asList(PropertiesOptions.YES, PropertiesOptions.NO));

    List<String> falseTrueEN = Collections.unmodifiableList(Arrays.asList(PropertiesOptions.NO, PropertiesOptions.YES));

    /**
     * Unmodifiable, so no config using this shared list can change another's default.
     */
    List<String> defaultFalse = Collections.unmodifiableList(Arrays.asList(PropertiesOptions.NO));

    List<String> defaultTrue = Collections.unmodifiableList(Arrays.asList(PropertiesOptions.YES));

    /**
     * Accepts only "true" or "false".
     */
    Predicate<String> trueFalseChecker = trueFalseEN::contains;

    List<PropertyConfigItem> getAllPropertyConfigItems();

    String getPropertyConfigID();

    PropertyName getPropertyName();

    String getConfigName();

    String getConfigDesc();
}
