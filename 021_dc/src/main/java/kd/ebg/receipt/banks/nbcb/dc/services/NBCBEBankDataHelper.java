/*
 * Prepares NBCB direct-link requests: add appends the common header fields to an element the
 * caller builds, and configConnection points a connection at the bank's HTTP access path with a
 * Content-Type that carries the charset.
 */
package kd.ebg.receipt.banks.nbcb.dc.services;

import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class NBCBEBankDataHelper {
    /**
     * Appends six children in a fixed order to the given element and returns that same element;
     * customerId comes from the bank parameter saved under NbcbDcMetaDataImpl.customerId, and
     * softwareId is always "002".
     */
    public static Element add(Element NBCBEBankData, String sessionId, String serviceId, EBBizType bizType) throws EBServiceException {
        JDomUtils.addChild(NBCBEBankData, "sessionId", sessionId);
        JDomUtils.addChild(NBCBEBankData, "serviceId", serviceId);
        JDomUtils.addChild(NBCBEBankData, "customerId", RequestContextUtils.getBankParameterValue("customerId"));
        JDomUtils.addChild(NBCBEBankData, "softwareId", "002");
        JDomUtils.addChild(NBCBEBankData, "functionId", bizType.getBizId());
        JDomUtils.addChild(NBCBEBankData, "functionName", bizType.getBizName());
        return NBCBEBankData;
    }
    public static void configConnection(ConnectionFactory connectionFactory) {
        connectionFactory.setUri("directlink/httpAccess");
        connectionFactory.setHttpHeader("Content-Type", "text/xml; charset=" + RequestContextUtils.getCharset());
    }
}
