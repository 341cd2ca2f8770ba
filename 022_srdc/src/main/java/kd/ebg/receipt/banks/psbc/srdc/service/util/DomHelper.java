/*
 * Reads children of a JDOM response element. Two helpers throw a service exception naming the
 * missing node, while one returns a blank string for missing text.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

import org.jdom.Element;

public class DomHelper {
    /**
     * Only a missing child throws; a present element with empty text returns "" and passes. tips
     * goes into the message as a readable label next to the tag name.
     */
    public static String getChildTextNotNull(Element element, final String childName, String tips) {
        String text = element.getChildText(childName);

        if (null == text) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager
                                                            .loadKDString("返回数据中未包含子节点 <%1$s>(%2$s),请检查返回数据是否正确",
                                                                          "DomHelper_4",
                                                                          "ebg-receipt-banks-psbc-srdc",
                                                                          new Object[0]),
                                                    childName,
                                                    tips));
        }
        return text;
    }

    /**
     * A missing child becomes "", so callers cannot tell an absent element from an empty one.
     */
    public static String getChildTextNullAsBlank(Element element,final String childName){
        String text = element.getChildText(childName);
        if (null == text) {
            return "";
        }
        return text;
    }

    /**
     * Returns the first direct child with that name. If there is none, it throws a service
     * exception whose message names the node.
     */
    public static Element getChildElementNotNull(Element element, final String childName) {
        Element text = element.getChild(childName);
        if (null == text) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("返回数据中未包含节点<%s>,请检查返回数据是否正确",
                                                                            "DomHelper_5",
                                                                            "ebg-receipt-banks-psbc-srdc",
                                                                            new Object[0]),
                                                    childName));
        }
        return text;
    }
}
