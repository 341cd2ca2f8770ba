/*
 * Implements the receipt step that asks the bank which receipt file holds one account's records
 * for a day. pack reads the bank login ID from the current EBContext and hands it, with the
 * account number and transaction date, to ReceiptPacker, which builds the b2e0500 query. parse
 * passes the bank's reply to ReceiptParser and wraps the returned file name in a success response.
 * configFactory points the connection at the servlet path that the query is posted to.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.ReceiptPacker;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.ReceiptParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class BankReceiptNameApiImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptNameApiImpl.class);

    public BankReceiptNameApiImpl() {
    }

    @Override
    public String pack(BankReceiptRequest request) {
        // The login ID also picks the comm config and the cached session token that ReceiptPacker
        // uses.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        String requestStr = "";
        try {
            ReceiptPacker receiptPacker = new ReceiptPacker();
            // The transaction date is passed as both start and end, so the query covers a single
            // day; any failure, including the token lookup, is rethrown as ReceiptException.
            requestStr = receiptPacker.getRequstStr(request.getAccNo(), request.getTransDate(),
                    request.getTransDate(), bankLoginId);
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        logger.info("中国银行获取回单文件名-请求报文：\n" + requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        logger.info("中国银行获取回单文件名-响应报文：\n" + responseStr);
        ReceiptParser receiptParser = new ReceiptParser();
        // parseRsp throws ReceiptException on an error block, a connection-error message or any
        // code other than B001, so a success response is built only for a B001 reply.
        String fileName = receiptParser.parseRsp(responseStr);
        return BankReceiptResponseEB.success(fileName);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "BOC_NET_LOGIN";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国银行登录请求", "BankReceiptNameApiImpl_0", "ebg-receipt-banks-boc-net");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The base configuration runs first, then the URI is overridden with the path for the
        // b2e0500 query.
        super.configFactory(factory);
        factory.setUri("/B2EC/E2BServlet");// 问询获取文件列表
    }
}
