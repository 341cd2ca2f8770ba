/*
 * Names the input widgets a property item can use, each mapped to the string passed to an item's
 * inputType.
 */
package kd.ebg.receipt.common.framework.properties;

public enum ConfigInputType {
    PASSWORD("password"),
    TEXT("text"),
    INTEGER("integer"),
    UPLOAD("upload"),
    SELECT("select"),
    DATE("date"),
    TEXTAREA("textArea");


    private String inputType;

    ConfigInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType() {
        return inputType;
    }

    /**
     * Enum constants are single shared instances, so a new value set here is seen by every later
     * getInputType call on that constant.
     */
    public void setInputType(String inputType) {
        this.inputType = inputType;
    }
}
