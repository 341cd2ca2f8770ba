/*
 * Sends a bank response to the signing service for verification and pulls out the content the
 * service returns, and separately maps a JSON message to a BankResponse. decodeRsp logs the input,
 * rejects empty content, posts it over a sign connection with a verify content type, and parses
 * the XML reply. The head/result of that reply must be "1", and the text of body/sic is returned.
 * paseHeadRoot reads only the respCode and respMsg fields. The bank login in EBContext selects the
 * config whose charset sizes the request.
 */
package kd.ebg.receipt.banks.xib.dc.service.receipt.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.xib.dc.service.receipt.XibDcCommConfig;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.IOUtils;

import org.jdom.Element;

public class XiB_Parser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(XiB_Parser.class);


    /**
     * Returns the trimmed sic text from the verify reply. Every failure surfaces as an
     * EBServiceException, and a blank input fails before any connection is opened.
     */
    public static String decodeRsp(String content)
            throws EBServiceException {
        try {
            // This local logger shadows the class field and comes from EBGLogger.getInstance()
            // rather than the class-specific logger.
            EBGLogger logger = EBGLogger.getInstance();

            logger.info(content);
            if (EBGStringUtils.isEmpty(content)) {
                EBServiceException ex =
                        EBExceiptionUtil.serviceException(ResManager.loadKDString("厦门银行响应内容为空", "XiB_Parser_0", "ebg-receipt-banks-xib-dc", new Object[0]));
                throw ex;
            }
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();

            String bankLogin = EBContext.getContext().getBankLoginID();

            XibDcCommConfig xibDcCommConfig =
                    EBConfigBuilder.getInstance().buildConfig(XibDcCommConfig.class, bankLogin);
            String charsetName = xibDcCommConfig.getCharset();
            // The length header counts bytes in the configured charset and is set on the factory
            // before the connection is created.
            byte[] bytes = content.getBytes(charsetName);
            factory.setHttpHeader("Content-Length", bytes.length + "");
            factory.setHttpHeader("Content-Type", "INFOSEC_VERIFY_SIGN/1.0");
            IConnection signConn = factory.createSignConnection();
            signConn.openConnection();
            try (
                    OutputStream os = signConn.getOutputStream();
            ) {

                // IOUtils.sendFully writes the body here, not the GBK writer in XiB_Packer.
                IOUtils.sendFully(os, content);
                try (
                        InputStream is = signConn.getInputStream();
                ) {
                    String signResult = IOUtils.readFully(is);
                    return parseSignRspMsg(signResult);
                }

            }
        } catch (Throwable t) {
            // Exceptions already raised as service errors keep their message. Any other throwable
            // is wrapped as a verify failure.
            if (t instanceof EBServiceException) {
                throw (EBServiceException) t;
            }
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败", "XiB_Parser_1", "ebg-receipt-banks-xib-dc", new Object[0]), t);
        }
    }

    /**
     * Expects XML shaped like root/head/result and root/body/sic, and logs the raw reply first.
     */
    private static String parseSignRspMsg(String signRspMsg)
            throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance();
        logger.info(signRspMsg);
        if (EBGStringUtils.isEmpty(signRspMsg)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,验签名响应内容为空", "XiB_Parser_2", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        Element root = JDomUtils.string2Root(signRspMsg, "UTF-8");
        if (root.getChild("head") == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中没有head节点", "XiB_Parser_3", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        String retult = root.getChild("head").getChildText("result");
        //返回失败
        if (!"1".equals(retult)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("验签名失败,返回结果为%s", "XiB_Parser_8", "ebg-receipt-banks-xib-dc", new Object[0]), retult));
        }
        Element body = root.getChild("body");
        if (body == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中没有body节点", "XiB_Parser_5", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        Element sic = body.getChild("sic");
        if (sic == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中没有sic节点", "XiB_Parser_6", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        // Trimmed text, so whitespace-only sic content is treated as empty.
        String siced = sic.getTextTrim();
        if (EBGStringUtils.isEmpty(siced)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中sic节点内容为空", "XiB_Parser_7", "ebg-receipt-banks-xib-dc", new Object[0]));
        }
        logger.info("验签名成功");
        return siced;
    }


    /**
     * Parses the text with fastjson and copies only respCode and respMsg. A missing key leaves the
     * matching field null instead of raising an error.
     */
    public static BankResponse paseHeadRoot(String retMsgDecoded) {
        BankResponse bankResponse = new BankResponse();
        JSONObject root = JSONObject.parseObject(retMsgDecoded);

        bankResponse.setResponseCode(root.getString("respCode"));
        bankResponse.setResponseMessage(root.getString("respMsg"));
        return bankResponse;
    }

}
