/*
 * Fetches one electronic receipt file and returns the bank's reply text as the result. pack and
 * parse only log, and pass the request string and the raw reply through unchanged, with no check
 * of the reply content. configFactory builds the download URI from three running parameters:
 * userPassword, fileName and ERPJNLNO. The context must therefore hold those values, which are
 * presumably taken from an earlier file-name query, before the request is sent.
 */
package kd.ebg.receipt.banks.zzb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 电子回单文件下载接口,返回文件内容
 *
 */
public class ZzbBankReceiptDwonloadRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ZzbBankReceiptDwonloadRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {

        String bankVersionId = EBContext.getContext().getBankVersionID();//银行版本ID
        String bankLoginID = EBContext.getContext().getBankLoginID();// 银企直连前置机标识
        String accNo = request.getAccNo();//账号
        LocalDate transDate = request.getTransDate();//日期
        String requestStr = request.getRequestStr();//请求参数


        logger.info("郑州银行请求银行接口-电子回单文件下载-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}", bankVersionId, bankLoginID, accNo, transDate, requestStr);

        // The body is built by the caller; this step only logs it and returns it as is.
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {

        String bankVersionId = EBContext.getContext().getBankVersionID();//银行版本
        String bankLoginID = EBContext.getContext().getBankLoginID();// 银企直连前置机标识
        String accNo = request.getAccNo();//账号
        LocalDate transDate = request.getTransDate();//日期
        logger.info("郑州银行请求银行接口-电子回单文件下载-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}", bankVersionId, bankLoginID, accNo, transDate, responseStr);

        // The reply is never inspected, so an error text from the bank is still returned as
        // success data.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "ZZB_BANK_RECEIPT_DOWNLOAD_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("郑州银行电子回单文件下载接口请求", "ZzbBankReceiptDwonloadRequestImpl_0", "ebg-receipt-banks-zzb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The parent setup runs first, so the URI and header set below take its place.
        super.configFactory(factory);
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        // Each parameter is appended without encoding, and a missing key is appended as the text
        // "null".
        String filename = runningParams.get("fileName");
        String cipher = runningParams.get("userPassword");
        String ERPJnlNo = runningParams.get("ERPJNLNO");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/eb2e/downloadFile.do?userPassword=");
        stringBuilder.append(cipher);
        stringBuilder.append("&fileName=");
        stringBuilder.append(filename);
        // The transaction code and the ERPJNLNO value go into a single parameter, joined by a "|"
        // separator.
        stringBuilder.append("&transCode=DigitalReceiptDownloadB2E|");
        stringBuilder.append(ERPJnlNo);

        String uri = stringBuilder.toString();
        factory.setUri(uri);
        // The header is set to application/xml even though this call returns file content.
        factory.setHttpHeader("Content-Type", "application/xml");
    }

}
