/*
 * Asks the bank for electronic-receipt file information; per the class comment, the reply carries
 * the file name. pack logs the prepared request string and returns it unchanged. parse logs the
 * reply and returns it untouched as the success data, leaving any XML reading to the caller.
 * configFactory points the connection at the receipt-info endpoint, with the userPassword running
 * parameter in the query string.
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
 * 电子回单文件查询接口，返回文件名
 *
 */
public class ZzbBankReceiptNameRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ZzbBankReceiptNameRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {

        String bankVersionId = EBContext.getContext().getBankVersionID();//银行版本ID
        String bankLoginID = EBContext.getContext().getBankLoginID();// 银企直连前置机标识
        String accNo = request.getAccNo();//账号
        LocalDate transDate = request.getTransDate();//日期
        String requestStr = request.getRequestStr();//请求参数


        logger.info("郑州银行请求银行接口-电子回单文件名查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}", bankVersionId, bankLoginID, accNo, transDate, requestStr);

        // The request body comes from the caller as already prepared; nothing is added or checked
        // here.
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {

        String bankVersionId = EBContext.getContext().getBankVersionID();//银行版本
        String bankLoginID = EBContext.getContext().getBankLoginID();// 银企直连前置机标识
        String accNo = request.getAccNo();//账号
        LocalDate transDate = request.getTransDate();//日期
        logger.info("郑州银行请求银行接口-电子回单文件名查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}", bankVersionId, bankLoginID, accNo, transDate, responseStr);

        // No parsing or error check happens here, so a bank error reply is returned as success
        // data.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "ZZB_BANK_RECEIPT_NAME_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("郑州银行电子回单文件名接口请求", "ZzbBankReceiptNameRequestImpl_0", "ebg-receipt-banks-zzb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The parent configuration is applied first, and the URI and header set below then
        // override it.
        super.configFactory(factory);
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String cipher = runningParams.get("userPassword");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/eb2e/B2EDigitalReceiptInfoQuery.do?userPassword=");
        stringBuilder.append(cipher);
        // These fixed parameters are the same as in the detail query; only the endpoint path
        // differs.
        stringBuilder.append("&SIGDATA=0");
        stringBuilder.append("&_locale=zh_CN");

        String uri = stringBuilder.toString();
        // The URI is built fresh from the current context on every configFactory call, so a
        // changed password is picked up on the next request.
        factory.setUri(uri);
        factory.setHttpHeader("Content-Type", "application/xml");
    }

}
