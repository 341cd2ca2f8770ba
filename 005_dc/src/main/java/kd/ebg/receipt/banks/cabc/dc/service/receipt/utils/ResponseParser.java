/*
 * Extracts the receipt download address from a GBK BankData response. It reads hostReturnCode
 * under opRep and throws with the bank's hostErrorMessage unless the code is 00000000. Otherwise
 * it returns RepParam/downloadURL decoded from Base64 as GBK text, and an empty URL also raises a
 * ReceiptException.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt.utils;

import java.util.Base64;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.Element;

public class ResponseParser {
    /**
     * 解析返回数据
     * @param response
     * @return
     */
    public static String parse(String response) {
        String downloadURL = "";
        Element BankData = JDomExtUtils.str2DocGBK(response).getRootElement();
        Element opRep = JDomExtUtils.getChildElement(BankData, "opRep");
        Element RepParam = JDomExtUtils.getChildElement(opRep, "RepParam");
        String hostReturnCode = JDomUtils.getUnNullChildElement(opRep, "hostReturnCode").getTextTrim();
        // 返回码如果非成功(00000000) 则抛出异常
        if (!"00000000".equalsIgnoreCase(hostReturnCode)) {
            String hostErrorMessage = JDomExtUtils.getChildElement(opRep, "hostErrorMessage").getTextTrim();
            throw new ReceiptException(String.format(ResManager.loadKDString("交易失败，交易返回码[%1$s]:%2$s","ResponseParser_3","ebg-receipt-banks-cabc-dc"),hostReturnCode,hostErrorMessage));
        }
        downloadURL = JDomExtUtils.getChildElement(RepParam, "downloadURL").getTextTrim();
        // downloadURL非空则base64解码，得到真实下载地址
        if (downloadURL.length() != 0 ) {
            return base64(downloadURL);
        }
        throw new ReceiptException(ResManager.loadKDString("返回下载链接为空","ResponseParser_1","ebg-receipt-banks-cabc-dc"));
    }

    /**
     * base64解码
     * @param url
     * @return
     */
    public static String base64(String url) {
        try {
            // The basic decoder rejects characters outside the Base64 alphabet, including line
            // breaks inside the value; its IllegalArgumentException is wrapped below.
            return new String(Base64.getDecoder().decode(url), "GBK");
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("响应回单下载地址 base64 解析失败！","ResponseParser_2","ebg-receipt-banks-cabc-dc"),e);
        }
    }
}
