/*
 * Makes the front-proxy call that fetches receipt file content. pack sends the request string
 * stored under "requestStr" in the params map and logs it. parse wraps the raw response in a
 * success response without checking it. configFactory keeps the base settings but points the
 * connection at the file port from the CCB CCIP config of the current bank login.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.CCBCCIPCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class GetBankReceiptFileImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GetBankReceiptFileImpl.class);

    /**
     * 从请求参数中取出请求报文
     */
    @Override
    public String pack(BankReceiptRequest request) {

        // A missing key gives null as the body; a value that is not a String makes the cast throw.
        String requestStr = (String) request.getParamsMap().get("requestStr");
        logger.info("中国建设银行企业现金管理直连版-回单文件下载-请求报文：\n"+ requestStr);

        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        logger.info("中国建设银行企业现金管理直连版-回单文件下载-响应报文：\n"+ responseStr);
        // The response is passed through unchanged, so decoding and error handling are left to the
        // caller.
        BankReceiptResponseEB response = BankReceiptResponseEB.success(responseStr);
        return response;
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CCB_CCIP_RECEIPT_FILE_DOWNLOAD_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国建设银行企业现金管理直连版回单文件下载请求", "GetBankReceiptFileImpl_0", "ebg-receipt-banks-ccb-ccip", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // 改连接的端口
        String bankLoginId = EBContext.getContext().getBankLoginID();
        // The port comes from the config for the bank login in the current EBContext, so a context
        // must be set before the factory is configured.
        int filePort = EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, bankLoginId).getEbgProxyFilePort();
        // setPort takes a string, so the int is joined with "" to convert it; this replaces the
        // port set by the base configuration.
        factory.setPort(filePort+"");
    }
}
