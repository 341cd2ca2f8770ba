/*
 * Downloads one PDF receipt through the xhj8036 message and writes it to disk. pack reads the bill
 * code from the request's parameter map; parse strips the reply to its payload line, checks the
 * response code and decodes the Base64 body into bakFilePath/fileName. Failures come back as fail
 * results rather than exceptions, except for an empty reply.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt.api;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hxb.dc.service.receipt.ResponseStrUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * 华夏银行—PDF格式电子回单下载
 */
public class HxbDcReceiptDownload extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HxbDcReceiptDownload.class);

    @Override
    public String pack(BankReceiptRequest bankDetailRequest) {
        String accNo = bankDetailRequest.getAccNo();
        String transDateStr = bankDetailRequest.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        Map<String, Object> paramsMap = bankDetailRequest.getParamsMap();
        // The params map must carry billCode; a missing key yields null, which StringBuilder
        // appends as the text "null".
        String billCode = (String) paramsMap.get("billCode");
        String receiptRequest = ReceiptPacker.packXhj8036(accNo, bankDetailRequest.getTransDate(), billCode);
        logger.info("华夏银行——xhj8036电子回单明细查询请求-{}-{}：{}", accNo, transDateStr, receiptRequest);
        return receiptRequest;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String accNo = request.getAccNo();
        String transDateStr = request.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        responseStr = ResponseStrUtil.process(responseStr);
        String elements[] = EBGStringUtils.split(responseStr, "#");
        if (elements == null || elements.length < 1) {
            throw new EBServiceException(ResManager.loadKDString("银行返回报文为空", "HxbDcReceiptDownload_0", "ebg-receipt-banks-hxb-dc"));
        }
        // Only the response code is logged, which keeps the file body out of the log.
        logger.info("华夏银行——xhj8036电子回单明细查询响应-{}-{}：{}", accNo, transDateStr, elements[0]);
        // Only a success reply carries the Base64 file body in elements[1]; any other reply is the
        // bank's code and message.
        if (!"000000".equals(elements[0])) {
            // The failure text carries the whole payload line, code and message included.
            return BankReceiptResponseEB.fail(String.format(ResManager.loadKDString("下载电子回单失败 ！ 失败响应码：%s", "HxbDcReceiptDownload_3", "ebg-receipt-banks-hxb-dc"), responseStr));
        }
        String fileBase = elements[1];
        Map<String, Object> paramsMap = request.getParamsMap();
        String fileName = (String) paramsMap.get("fileName");
        String bakFilePath = (String) paramsMap.get("bakFilePath");
        // The target path is bakFilePath plus the platform separator plus fileName, both read from
        // the params map; the helper's boolean decides success or failure.
        if (FileCommonUtils.base64ToFile(fileBase, bakFilePath + File.separator + fileName)) {
            return BankReceiptResponseEB.success();
        } else {
            return BankReceiptResponseEB.fail(ResManager.loadKDString("返回的FileBase字段有误", "HxbDcReceiptDownload_1", "ebg-receipt-banks-hxb-dc"));
        }

    }

    @Override
    public String getDeveloper() {
        return "dev01";
    }

    @Override
    public String getBizCode() {
        // Also written first into the request by packXhj8036.
        return "xhj8036";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("PDF格式电子回单下载", "HxbDcReceiptDownload_2", "ebg-receipt-banks-hxb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Uses the inherited connection setup unchanged.
        super.configFactory(factory);
    }
}
