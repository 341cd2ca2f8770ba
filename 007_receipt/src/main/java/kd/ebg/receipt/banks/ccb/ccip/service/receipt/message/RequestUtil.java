/*
 * Moves a receipt file from the bank to the caller in three steps. getDownloadFileRequestStr
 * builds the FILE_DOWNLOAD XML for one file link. sendFileReq2Proxy puts that XML in the params
 * map under requestStr, sends it through GetBankReceiptFileImpl and returns the trimmed response
 * data. hexStr2Byte turns that hex text into the file bytes.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import kd.ebg.receipt.banks.ccb.ccip.service.receipt.api.GetBankReceiptFileImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 建设银行现金管理直连版回单文件请求：组装文件请求报文、经前置代理的文件端口发送（GetBankReceiptFileImpl），
 * 代理把回单文件内容以十六进制文本返回。
 * <p>
 * 请求报文：{@code <TX><REQUEST_SN/><TX_CODE>FILE_DOWNLOAD</TX_CODE><TX_INFO><FILE_NAME>文件链接</FILE_NAME></TX_INFO></TX>}；
 * 响应：文件内容的十六进制文本，文件不存在时为空。
 */
public class RequestUtil {

    public static final String TX_CODE_FILE_DOWNLOAD = "FILE_DOWNLOAD";

    /**
     * 按回单明细的文件链接（银行端文件名）组装文件请求报文
     */
    public static String getDownloadFileRequestStr(String fileLink) {
        Element root = JDomUtils.createRoot("TX");
        // Each message gets a new request serial number.
        JDomUtils.addChild(root, "REQUEST_SN", Sequence.gen16Sequence());
        JDomUtils.addChild(root, "TX_CODE", TX_CODE_FILE_DOWNLOAD);
        Element txInfo = JDomUtils.addChild(root, "TX_INFO");
        JDomUtils.addChild(txInfo, "FILE_NAME", fileLink);
        // Serialised with the charset of the current request context.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 发送文件请求到前置代理的文件端口，返回文件内容的十六进制文本
     */
    public static String sendFileReq2Proxy(String req) {
        Map<String, Object> paramsMap = new HashMap<>(4);
        paramsMap.put("requestStr", req);
        BankReceiptRequest request = BankReceiptRequest.builder().paramsMap(paramsMap).build();
        BankReceiptResponseEB response = new GetBankReceiptFileImpl().doBiz(request);
        // A null response or null data gives null, so callers must check the result before calling
        // hexStr2Byte.
        Object data = response == null ? null : response.getData();
        return data == null ? null : data.toString().trim();
    }

    public static byte[] hexStr2Byte(String hexStr) {
        // parseHex rejects text of odd length or with non-hex characters by throwing
        // IllegalArgumentException, and null input fails at trim. For example, "0a1f" becomes the
        // two bytes 0x0a and 0x1f.
        return HexFormat.of().parseHex(hexStr.trim());
    }
}
