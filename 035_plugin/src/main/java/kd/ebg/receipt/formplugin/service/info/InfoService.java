/*
 * Builds the page-side definition of the receipt business parameters. A new BusinessPropertyConfig
 * is asked for its items, and each item is copied field by field into a PropertyConfigItemInfo.
 * The list is then wrapped with that same config's object id. No state is kept between calls, so
 * each call reflects the config as it stands at that moment.
 */
package kd.ebg.receipt.formplugin.service.info;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigItemInfo;

import org.springframework.stereotype.Service;

/**
 * Definitions of the parameter sets edited on the config pages.
 */
@Service
public class InfoService {

    /**
     * The tenant's receipt business parameters (BusinessPropertyConfig): the object id their values
     * are stored under and all their items, in page order.
     */
    public PropertyConfigInfo getCommonBusinessConfig() {
        // A fresh config each call. Both the items and the id below come from this one instance.
        BusinessPropertyConfig businessPropertyConfig = new BusinessPropertyConfig();
        List<PropertyConfigItemInfo> configItems = new ArrayList<>(16);
        // Items are appended in the iteration order of getAllPropertyConfigItems, which keeps the
        // page order.
        for (PropertyConfigItem item : businessPropertyConfig.getAllPropertyConfigItems()) {
            configItems.add(toItemInfo(item));
        }
        PropertyConfigInfo propertyConfigInfo = new PropertyConfigInfo();
        propertyConfigInfo.setPropertyConfigID(businessPropertyConfig.getPropertyConfigID());
        propertyConfigInfo.setConfigItems(configItems);
        return propertyConfigInfo;
    }

    /**
     * Copies the sixteen properties one to one. A property added to PropertyConfigItemInfo needs a
     * line here as well, or it keeps its default of null, false or 0.
     */
    private static PropertyConfigItemInfo toItemInfo(PropertyConfigItem item) {
        PropertyConfigItemInfo info = new PropertyConfigItemInfo();
        info.setKey(item.getKey());
        info.setName(item.getName());
        info.setMlName(item.getMlName());
        info.setDesc(item.getDesc());
        info.setMlDesc(item.getMlDesc());
        info.setSourceNames(item.getSourceNames());
        info.setMlSourceNames(item.getMlSourceNames());
        info.setSourceValues(item.getSourceValues());
        info.setDefaultValues(item.getDefaultValues());
        info.setMlDefaultValues(item.getMlDefaultValues());
        info.setType(item.getType());
        info.setInputType(item.getInputType());
        info.setReadonly(item.isReadonly());
        info.setMustInput(item.isMustInput());
        info.setMinValueNum(item.getMinValueNum());
        info.setMaxValueNum(item.getMaxValueNum());
        return info;
    }
}
