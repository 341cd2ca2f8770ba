package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of parameters as the config page shows it: the object id its values are stored under and
 * its items.
 */
public class PropertyConfigInfo {

    private String propertyConfigID;
    /**
     * Starts as an empty list. The setter keeps the list it is given, null included, without
     * copying.
     */
    private List<PropertyConfigItemInfo> configItems = new ArrayList<>(16);

    public String getPropertyConfigID() {
        return propertyConfigID;
    }

    public void setPropertyConfigID(String propertyConfigID) {
        this.propertyConfigID = propertyConfigID;
    }

    public List<PropertyConfigItemInfo> getConfigItems() {
        return configItems;
    }

    public void setConfigItems(List<PropertyConfigItemInfo> configItems) {
        this.configItems = configItems;
    }
}
