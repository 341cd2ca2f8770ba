/*
 * Performs one receipt download call with business code 10000007. pack builds an XML request from
 * the account, date and the JSON link the caller placed in requestStr. parse checks the response
 * code and writes the base64 file content into the backup directory under the link's fileName.
 * Both methods read the same JSON, so the caller must set requestStr to an object with TransSeq,
 * DcFlag and fileName before each call. configFactory adds an XML content type header to the
 * connection.
 */
package kd.ebg.receipt.banks.gzc.dc.services.receipt.api;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.gzc.dc.constants.Constants;
import kd.ebg.receipt.banks.gzc.dc.services.detail.GZC_DC_Packer;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom.Element;

/**
 * 获取回单文件
 */
public class DownloadReceiptFileImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadReceiptFileImpl.class);

    public String pack(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());
        // The root comes from GZC_DC_Packer with this class's business code. The body then nests
        // Body, ReceiptList and a single Map, because each call requests exactly one receipt.
        Element root = GZC_DC_Packer.packRoot(getBizCode());
        Element body = JDomUtils.addChild(root, "Body");
        Element ReceiptList = JDomUtils.addChild(body, "ReceiptList");
        // Map is created as a standalone element and then attached under ReceiptList with
        // addContent.
        Element map = JDomUtils.createRoot("Map");
        ReceiptList.addContent(map);

        String jsonStr = request.getRequestStr();
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);

        // getString returns null for a missing key, and that null would then become the element
        // text.
        String TransSeq = jsonObject.getString("TransSeq");
        String DcFlag = jsonObject.getString("DcFlag");

        // Child order inside Map is TransDate, TransSeq, DcFlag, TransAcNo.
        JDomUtils.addChild(map, "TransDate", transDateStr);
        JDomUtils.addChild(map, "TransSeq", TransSeq);
        JDomUtils.addChild(map, "DcFlag", DcFlag);
        JDomUtils.addChild(map, "TransAcNo", accNo);

        // The request is serialized with the context charset. parse decodes the response with the
        // charset from RequestContextUtils.
        String encoding = EBContext.getContext().getCharsetName();
        String requestStr = JDomUtils.root2String(root, encoding);
        logger.info("赣州银行-回单下载（10000007接口）-回单账号：{}-回单日期：{}-流水号：{}-请求报文：\n{}", accNo,transDateStr,TransSeq,requestStr);
        return requestStr;
    }


    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String accNo = request.getAccNo();
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());
        String jsonStr = request.getRequestStr();
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        String TransSeq = jsonObject.getString("TransSeq");
        String fileName = jsonObject.getString("fileName");

        logger.info("赣州银行-回单下载（10000007接口）-回单账号：{}-回单日期：{}-流水号：{}-响应报文：\n{}",accNo, transDateStr,TransSeq, responseStr);

        //组装回单文件的路径
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(Constants.BANK_VERSION, accNo, transDateStr);

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element head = root.getChild("Head");
        String returnCode = head.getChildTextTrim("E2BRejCode");
        String returnMessage = head.getChildTextTrim("E2BRejMsg");

        // Only the exact code 00000000 counts as success. Any other code, including an absent one
        // that reads as null, throws a service exception that carries both the code and the
        // message.
        if (!"00000000".equals(returnCode)) {
            String errorMsg = String.format(ResManager.loadKDString("赣州银行(10000007)接口响应码:%s", "DownloadReceiptFileImpl_5", "ebg-receipt-banks-gzc-dc", new Object[0]), returnCode)+
                    String.format(ResManager.loadKDString(";出错原因为:%s", "DownloadReceiptFileImpl_6", "ebg-receipt-banks-gzc-dc", new Object[0]), returnMessage);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        // Pdate 为 base64 编码的回单文件内容
        Element Body = root.getChild("Body");
        String Pdate = Body.getChildTextTrim("Pdate");
        // The file is written to the directory joined with the fileName from the JSON link, which
        // is the name chosen in the fetch-list step.
        String fileNamePath = bakFilePath + File.separator + fileName;
        boolean isSave = FileCommonUtils.base64ToFile(Pdate, fileNamePath);
        // The boolean from base64ToFile alone decides the outcome. On false, the response is
        // logged again and a ReceiptException naming the sequence number is thrown.
        if (isSave) {
            return BankReceiptResponseEB.success();
        } else {
            logger.info("赣州银行-回单下载（10000007接口）-回单账号：{}-回单日期：{}-流水号：{}-响应报文：\n{}",accNo, transDateStr,TransSeq, responseStr);
            throw new ReceiptException(String.format(ResManager.loadKDString("10000007接口下载流水号为：%s的回单文件,保存文件失败，请稍后重试", "DownloadReceiptFileImpl_7", "ebg-receipt-banks-gzc-dc", new Object[0]),TransSeq));
        }
    }

    public String getDeveloper() {
        return "lw";
    }

    public String getBizCode() {
        return "10000007";
    }

    public String getBizDesc() {
        return  ResManager.loadKDString("赣州银行电子回单下载请求", "DownloadReceiptFileImpl_4", "ebg-receipt-banks-gzc-dc", new Object[0]);
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base configuration runs first, and then the XML content type with utf-8 is set as an
        // HTTP header for this request.
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
    }
}
