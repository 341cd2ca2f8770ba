/*
 * Builds outgoing request pieces: the Head element every request root starts with, and the framed
 * message that puts a ten-character header before the XML body for non-HTTP exchange. Length and
 * padding both use the request context's charset, so the header counts bytes, not characters.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.util;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.DateTimeUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.StringFormater;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class Packer {
    /**
     * 创建请求根节点
     *
     * @param OpName 交易名称
     * @return 根节点
     */
    public static Element createReqRootElement(String OpName) {
        // Head carries the operation name, Outsys_Code, and the groupNum parameter as merch_id,
        // all read from the bank parameters in the request context.
        Element root = new Element("root");
        Element Head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(Head, "OpName", OpName);
        JDomUtils.addChild(Head, "Outsys_Code", RequestContextUtils.getBankParameterValue("Outsys_Code"));
        JDomUtils.addChild(Head, "merch_id", RequestContextUtils.getBankParameterValue("groupNum"));//商户编号
        // A non-empty transDate bank parameter is written into OpDate as is; otherwise today's
        // date is written as yyyyMMdd.
        String testDate = RequestContextUtils.getBankParameterValue("transDate");
        if (StringUtils.isEmpty(testDate)) {
            JDomUtils.addChild(Head, "OpDate", DateTimeUtils.format(new Date(), "yyyyMMdd"));//当前环境日期，格式YYYYMMDD
        } else {
            JDomUtils.addChild(Head, "OpDate", testDate);//配置的测试日期
        }
        return root;
    }



    /**
     * 根据请求xml部分生成标准请求报文
     *
     * @param xmlStr 请求报文xml部分
     */
    public static String createCommonMsg(final String xmlStr) {

        // Single-message form, so the continuation flag is 0.
        return createCommonMsg(xmlStr, false);
    }

    /**
     * 根据请求xml部分生成标准请求报文
     *
     * @param xmlStr      请求报文xml部分
     * @param moreMsgFlag 是否有后续报文
     */
    public static String createCommonMsg(final String xmlStr, boolean moreMsgFlag) {
        // For a 123-byte body, the length 123 is formatted to five characters padded with '0',
        // followed by flag 0 and then 0000. Together these are the ten characters that
        // ReceiptInfoRequestImpl.parseRecvMsg later strips from replies.
        int xmlStrLen = getLength(xmlStr);
        StringBuilder buffer = new StringBuilder();
        buffer.append(formatLen(String.valueOf(xmlStrLen), 5, '0'));
        // moreMsgFlag：是否有后续报文(0-无,1-有)
        if (moreMsgFlag) {
            buffer.append("1");
        } else {
            buffer.append("0");
        }
        // 固定 0000
        buffer.append("0000");
        buffer.append(xmlStr);
        return buffer.toString();
    }

    /**
     * 格式化字符串
     *
     * @param orgStr         源字符串
     * @param exptecedLength 预期长度
     * @param pad            填充字符
     * @return 结果字符串
     */
    public static String formatLen(String orgStr, int exptecedLength, char pad) {
        // Any failure in StringFormater, such as an unsupported charset, is rethrown as a service
        // exception.
        try {
            String encoding = RequestContextUtils.getCharset();
            return StringFormater.formatLen(orgStr, exptecedLength, true, pad, encoding);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 按业务方指定的Charset计算字符串的字节长度
     *
     * @param msg 要计算长度的字符串
     */
    public static int getLength(final String msg) {
        // Counts encoded bytes, so under GBK each Chinese character adds two. An unsupported
        // charset or a null message is reported as a service exception carrying the cause's
        // message.
        try {
            String encoding = RequestContextUtils.getCharset();
            int length = msg.getBytes(encoding).length;
            return length;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String
                                                            .format(ResManager
                                                                            .loadKDString("获取字符串长度发生异常：%s",
                                                                                          "Packer_1",
                                                                                          "ebg-receipt-banks-psbc-srdc",
                                                                                          new Object[0]),
                                                                    e.getMessage()),
                                                    e);
        }
    }
}
