package kd.ebg.receipt.formplugin.util;

/**
 * Kinds of field editor built at runtime on the config page. A name equals the ConfigInputType
 * value of the items edited that way.
 */
public enum FieldType {
    /**
     * The names must stay equal to the ConfigInputType values. They are also set as the editor's
     * field type.
     */
    TEXT("text"),
    INTEGER("integer"),
    TEXTAREA("textArea"),
    COMBO("select");

    private final String name;

    FieldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
