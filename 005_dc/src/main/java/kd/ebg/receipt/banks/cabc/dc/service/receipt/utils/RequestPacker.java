/*
 * Builds the signed ReceiptURLQry request for one download task. pack makes a serial number and
 * builds the opReq element with opReqPacker. It serializes that element without the XML
 * declaration and gets its signature from the signing host and port in the bank login's config via
 * GetSign. Then it wraps the signature and a copy of opReq in a BankData root and prefixes the
 * fixed-width header from requestHead. The same serial number goes into both opReq and the header.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cabc.dc.service.receipt.CabcDcCommConfig;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

import org.jdom.Element;

public class RequestPacker {
    /**
     * 回单下载请求打包
     * @param task
     * @return
     */
    public static String pack(DownloadListTask task) {
        try {
            String bankLogin = task.getBankLoginId();
            CabcDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(CabcDcCommConfig.class, bankLogin);
            String host = config.getReceipFitchList_signIp();
            int port = config.getReceipFitchList_signPort();
            // 生成流水号
            String localTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            String bankNum = "806";
            String userId = config.getReceipFitchList_userId();
            int size = 4;
            String randomNum = randomNumBySize(size);
            // Serial layout is 14 timestamp digits, then "806", then userId, then 4 random digits;
            // with a 6-character userId it is 27 characters long.
            String serialNo = localTime + bankNum + userId + randomNum;
            // 生成opReq
            Element opReq = opReqPacker(serialNo, task);
            String opReqStr = null;
            opReqStr = JDomUtils.root2StringNoIndentLineNoSeparator(opReq, "GBK");
            if (StringUtils.isNotEmpty(opReqStr)) {
                // The declaration is removed so that only the opReq element text is signed;
                // replace matches only this exact declaration form.
                opReqStr = opReqStr.replace("<?xml version=\"1.0\" encoding=\"GBK\"?>", "");
            }
            String signed_data = GetSign.getSignData(opReqStr,host,port);
            // 请求的数据
            Element root = JDomExtUtils.createRoot("BankData");
            Element Sign = JDomUtils.addChild(root, "Sign");
            JDomUtils.addChild(Sign, "SignedData", signed_data);
            JDomUtils.addChild(Sign, "PubKey", "");
            // 获取OpReq
            JDomUtils.addChild(root, (Element) opReq.clone());
            // 拼接string
            String request = null;
            request = JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK");
            // An empty serialization returns "" with no header instead of a header for a
            // zero-length body.
            if (!StringUtils.isNotEmpty(request)) {
                return "";
            }
            return requestHead(request, serialNo)+request;
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("打包异常：","RequestPacker_0","ebg-receipt-banks-cabc-dc"),e);
        }
    }

    /**
     * 获取随机数
     * @param size
     * @return
     */
    public static String randomNumBySize(int size){
        SecureRandom random = new SecureRandom();
        StringBuilder returnValue = new StringBuilder();
        int randomInt = 0;
        int range = 9;
        for(int i = 0;i < size; i++){
            // nextInt(10) gives 0 to 9, so each of the size characters is one decimal digit and
            // leading zeros are kept.
            randomInt = random.nextInt(range + 1);
            returnValue.append(randomInt);
        }
        return returnValue.toString();
    }

    /**
     * 拼装HttpHead
     * @param request
     * @param serialNo
     * @return
     */
    public static String requestHead(String request,String serialNo){
        String opname = "ReceiptURLQry";
        String op = opname;
        try {
            // The bound uses op, which never changes, rather than the growing opname;
            // "ReceiptURLQry" has 13 characters, so 12 zeros are prepended to fill 25.
            for (int i = 0; i < 25 - op.length(); i++) {
                opname = "0" + opname;
            }
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        // The length field is the request's UTF-8 byte count, left-padded with zeros to 8 digits,
        // so 1234 bytes gives "00001234"; longer counts are neither padded nor cut.
        String msgLen = String.valueOf(request.getBytes(StandardCharsets.UTF_8).length);
        String requestLen = msgLen;
        try {
            for (int i = 0; i < 8 - msgLen.length(); i++) {
                requestLen = "0" + requestLen;
            }
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        // Header is the serial number, then the 25-character operation name, then the 8-character
        // length, followed directly by the body in pack.
        return serialNo + opname + requestLen;
    }

    /**
     * 拼装请求参数
     * @param serialNo
     * @param task
     * @return
     */
    public static Element opReqPacker(String serialNo,DownloadListTask task) {
        String bankLogin = task.getBankLoginId();
        // Config is looked up again from the task's bank login, the same lookup pack performs.
        CabcDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(CabcDcCommConfig.class, bankLogin);
        String userId = config.getReceipFitchList_userId();
        String opname = "ReceiptURLQry";
        String cstNo = config.getReceipFitchList_cstNo();

        String userNo = config.getReceipFitchList_userNo();
        // reqTime is taken from a separate clock read, so it can differ from the timestamp at the
        // start of the serial number if a second passes in between.
        String reqTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String accountNo = task.getAccNo();
        String qryDate = task.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Element opReq = new Element("opReq");
        JDomUtils.addChild(opReq, "opname", opname);
        JDomUtils.addChild(opReq, "cstNo",cstNo);
        JDomUtils.addChild(opReq, "userNo",userNo);
        JDomUtils.addChild(opReq, "serialNo",serialNo);
        JDomUtils.addChild(opReq, "userId",userId);
        JDomUtils.addChild(opReq, "reqTime",reqTime);
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam,"accountNo",accountNo);
        JDomUtils.addChild(ReqParam,"qryDate",qryDate);
        return opReq;
    }
}
