/*
 * Builds and reads JDOM element trees on top of the inherited JDomUtils helpers. The two add
 * methods check the parent and the child name, create the child, attach it to the parent and
 * return it so callers can keep nesting. The get methods pass lookups straight to JDOM.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.receipt.exception.ProxyBaseException;

import org.jdom.CDATA;
import org.jdom.Element;
import org.springframework.util.StringUtils;

public class JDomExtUtils extends JDomUtils {
    public JDomExtUtils() {
    }

    /**
     * A null root or an empty child name fails with a service exception before anything is
     * attached. A null or empty CDData leaves the child empty. Otherwise the value becomes a
     * single CDATA section, so characters such as < and & are written unescaped.
     */
    public static Element addChildCDData(Element root, String child, String CDData) {
        if (null == root) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根节点为空", "JDomExtUtils_0", "ebg-receipt-common", new Object[0]));
        } else if (StringUtils.isEmpty(child)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("子节点名称为空", "JDomExtUtils_1", "ebg-receipt-common", new Object[0]));
        } else {
            Element childElement = new Element(child);
            if (!StringUtils.isEmpty(CDData)) {
                childElement.setContent(Lists.newArrayList(new CDATA[]{new CDATA(CDData)}));
            }

            root.addContent(childElement);
            return childElement;
        }
    }

    /**
     * Runs the same checks in the same order as addChildCDData, but reports them as the checked
     * ProxyBaseException. The value is stored as plain text, which the outputter escapes.
     */
    public static Element addChildText(Element root, String child, String text) throws ProxyBaseException {
        if (null == root) {
            throw new ProxyBaseException(ResManager.loadKDString("根节点为空", "JDomExtUtils_0", "ebg-receipt-common", new Object[0]));
        } else if (StringUtils.isEmpty(child)) {
            throw new ProxyBaseException(ResManager.loadKDString("子节点名称为空", "JDomExtUtils_1", "ebg-receipt-common", new Object[0]));
        } else {
            Element childElement = new Element(child);
            if (!StringUtils.isEmpty(text)) {
                childElement.setText(text);
            }

            root.addContent(childElement);
            return childElement;
        }
    }

    public static Element getChildElement(Element element, String childName) throws ProxyBaseException {
        return element.getChild(childName);
    }

    public static List<Element> getChildrenElement(Element element, String childName) throws ProxyBaseException {
        return element.getChildren(childName);
    }

    /**
     * Returns null when no child of that name exists; getUnNullChildText throws instead.
     */
    public static String getChildText(Element element, String childName) throws ProxyBaseException {
        String text = element.getChildText(childName);
        return text;
    }
}
