/*
 * Builds the b2e0360 balance-reconciliation feedback message and reads the bank's reply. pack
 * turns the request's balance status into a same/different flag and, for a mismatch, a single
 * detail record, then hands both to ReconciliationPacker with the config for the current bank
 * login. parse logs the raw reply and passes it, together with the original request, to
 * ReconciliationParse. configFactory points the connection at the same servlet path that the query
 * classes below use.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.BalanceReconciliation;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationPacker;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationParse;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankBalanceReconciliationImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankBalanceReconciliation;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.constant.balanceReconciliation.BalanceReconciliationStatusEnum;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class BankBalanceReconciliationFeedBack extends AbstractBankBalanceReconciliationImpl implements IBankBalanceReconciliation {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBalanceReconciliationFeedBack.class);

    public String pack(BalanceReconciliationRequestEB request) {
    	//初始化
    	List<BalanceReconciliation> balanceReconciliations = new ArrayList<BalanceReconciliation>(1);
        String reconciliationNo = request.getReconciliationNo();
        String requestStr = "";
        String balanceStatus = request.getBalanceStatus();
        
        // Defaults to false, so a status that matches neither the Y nor the N code reaches the
        // packer as "different" with an empty detail list.
        boolean isSame = false;
        if(Objects.equals(BalanceReconciliationStatusEnum.Y.getCode(),balanceStatus)) {
        	isSame = true;
        }
        // Mismatch case: one record carries the account, the difference as its amount, the book
        // balance and the adjustment reason.
        if(Objects.equals(BalanceReconciliationStatusEnum.N.getCode(),balanceStatus)) {
        	isSame = false;
        	BalanceReconciliation balanceReconciliation = new BalanceReconciliation();
        	balanceReconciliation.setAccNo(request.getAccNo());
        	balanceReconciliation.setAmount(request.getDifferenceBalance());
        	balanceReconciliation.setBokbal(request.getBalance());
        	balanceReconciliation.setOpreason(request.getAdjustCause());
        	balanceReconciliations.add(balanceReconciliation);
        }
        //拼接报文
		ReconciliationPacker reconciliationPacker = new ReconciliationPacker();
		// The config is looked up per call from the bank login ID in the current EBContext, so
		// pack only works where that context has been set.
		BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class, EBContext.getContext().getBankLoginID());
		// The reconciliation number, the flag and the (possibly empty) list are all turned into
		// the request body here.
		requestStr = reconciliationPacker.packB2e0360(reconciliationNo,isSame,bocnetCommConfig,balanceReconciliations);
        
        logger.info("中国银行余额对账反馈-{}-请求报文：\n{}", getBizCode(), requestStr);
        return requestStr;
    }
    
    public BalanceReconciliationResponseEB parse(BalanceReconciliationRequestEB request, String responseStr) {
        logger.info("中国银行余额对账反馈-{}-响应报文：\n{}", getBizCode(), responseStr);
        //解析报文
        ReconciliationParse reconciliationParse = new ReconciliationParse();
        // The request is passed along with the reply, so the parser can build a response that
        // refers back to this reconciliation.
        return reconciliationParse.parseB2e0360(request,responseStr);
    }

    public String getDeveloper() {
        return "dev";
    }

    /**
     * The code shown here only uses this in the request and response log lines.
     */
    public String getBizCode() {
        return "b2e0360";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("余额对账反馈", "BankBalanceReconciliationFeedBack_0", "ebg-receipt-banks-boc-net", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The parent is configured first and the URI is then overwritten, so this path wins over
        // any URI the parent sets.
        super.configFactory(factory);
        factory.setUri("/B2EC/E2BServlet");
    }


}
