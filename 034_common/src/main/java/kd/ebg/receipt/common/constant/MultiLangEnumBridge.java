package kd.ebg.receipt.common.constant;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本桥：保存中文原文、资源ID和资源包名，取值时再按当前语言加载。
 * Enum fields and config definitions hold it and it is serialized with them, so it stays a plain
 * bean. A null resourceID means the description is not translated (e.g. "OFD", "pdf").
 */
public class MultiLangEnumBridge implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String description;
    private String resourceID;
    private String systemType;

    /**
     * The no-arg constructor and setters let the bean be rebuilt when deserialized.
     */
    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Loads on each call, so the text follows the current language. A null resourceID returns the
     * description untranslated, which is null if none was set.
     */
    public String loadKDString() {
        if (resourceID == null) {
            return description;
        }
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }
}
