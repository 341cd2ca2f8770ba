/*
 * Makes the front-proxy call for receipt download requests. pack takes the prepared request string
 * stored under "requestStr" in the request's params map and logs it. parse logs the raw response
 * and wraps it unchanged in a success response, so callers read the bank's reply themselves.
 * configFactory adds an application/xml Content-Type header on top of the base connection
 * settings.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class GetBankReceiptDownloadImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GetBankReceiptDownloadImpl.class);

    /**
     * 从请求参数中取出请求报文
     */
    @Override
    public String pack(BankReceiptRequest request) {

        // A missing key gives null as the body; a value that is not a String makes the cast throw.
        String requestStr = (String) request.getParamsMap().get("requestStr");
        logger.info("中国建设银行企业现金管理直连版-回单下载-请求报文：\n"+ requestStr);

        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        logger.info("中国建设银行企业现金管理直连版-回单下载-响应报文：\n"+ responseStr);
        // No status is checked here; any response string, including an error reply, comes back as
        // success.
        BankReceiptResponseEB response = BankReceiptResponseEB.success(responseStr);
        return response;
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CCB_CCIP_RECEIPT_DOWNLOAD_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国建设银行企业现金管理直连版回单下载请求", "GetBankReceiptDownloadImpl_0", "ebg-receipt-banks-ccb-ccip", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The header is set after the base configuration, so it overrides any Content-Type the
        // base set.
        factory.setHttpHeader("Content-Type", "application/xml");
    }
}
