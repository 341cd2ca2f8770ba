/*
 * Asks the bank, through the b2e0359 transaction, for the statement file of one reconciliation
 * number and returns the file name it reports. pack reads the number from the request's parameter
 * map and has ReconciliationPacker build the message with the current login's config. parse has
 * ReconciliationParse pull the file name out of the reply and wraps it in a success response.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationPacker;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationParse;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliation;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * 余额对账单文件下载-B2EC0359
 */
public class BankBalanceReconciliationFileNameQuery extends AbstractBankReconciliationImpl implements IBankReconciliation {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBalanceReconciliationFileNameQuery.class);

    public String pack(BankReconciliationRequest request) {
    	//初始化
        Map<String, Object> paramMap = request.getParamsMap();
        // The value is cast to String, so a non-String entry throws ClassCastException, while a
        // missing key passes null on to the packer.
        String reconciliationNo = (String)paramMap.get("reconciliationNo");
        String requestStr = "";
        //拼接报文
		ReconciliationPacker reconciliationPacker = new ReconciliationPacker();
		// The config comes from the bank login in the current EBContext, so it must be set before
		// pack runs.
		BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class, EBContext.getContext().getBankLoginID());
		// Only the reconciliation number and the config go into this message; no account or date
		// from the request is used.
		requestStr = reconciliationPacker.packB2e0359(reconciliationNo,bocnetCommConfig);
		
        
        logger.info("中国银行余额对账单文件下载-{}-请求报文：\n{}", getBizCode(), requestStr);
        return requestStr;
    }
    
    public BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr) {
        logger.info("中国银行余额对账单文件下载-{}-响应报文：\n{}", getBizCode(), responseStr);
        ReconciliationParse reconciliationParse = new ReconciliationParse();
		// Any handling of an error reply is left to parseB2e0359; whatever file name it returns is
		// wrapped as a success below.
		String fileName = reconciliationParse.parseB2e0359(responseStr);
		return BankReconciliationResponseEB.success(fileName);
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "b2e0359";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("余额对账单文件下载", "BankBalanceReconciliationFileNameQuery_0", "ebg-receipt-banks-boc-net", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Calls the parent first, then replaces the URI with the shared servlet path.
        super.configFactory(factory);
        factory.setUri("/B2EC/E2BServlet");
    }


}
