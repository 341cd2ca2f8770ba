/*
 * Identifies an attribute by three strings: an object name, an object ID and the attribute key. No
 * equals or hashCode is declared, so keys with the same strings are distinct in maps and sets.
 */
package kd.ebg.receipt.common.model;

/**
 * 对象参数的键：对象名、对象ID和参数键。
 */
public class ObjectPropertiesKey {

    private String objectName;
    private String objectID;
    private String attrKey;

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getAttrKey() {
        return attrKey;
    }

    public void setAttrKey(String attrKey) {
        this.attrKey = attrKey;
    }

}
