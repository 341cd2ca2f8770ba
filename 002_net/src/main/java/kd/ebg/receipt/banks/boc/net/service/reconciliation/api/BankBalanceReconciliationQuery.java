/*
 * Queries balance statements for one month through the b2e0358 transaction and gathers the text
 * lines the bank returns. pack reduces the request's date to a year-month and has
 * ReconciliationPacker build the message. parse hands the reply and the login config to
 * ReconciliationParse, which returns a list of strings wrapped as a success.
 * queryBalanceReconciliationDetail drives one instance page by page through doBiz and joins every
 * page's list.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * 余额对账单查询-B2EC0358
 */
public class BankBalanceReconciliationQuery extends AbstractBankReconciliationImpl implements IBankReconciliation {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBalanceReconciliationQuery.class);

    public String pack(BankReconciliationRequest request) {
    	//初始化
        LocalDate transDate = request.getTransDate();
        // Only year and month are sent, so any two dates in the same month produce the same
        // request.
        String yearMonth = LocalDateUtil.formatDate(transDate,"yyyyMM");
        String requestStr = "";
        //拼接报文
		ReconciliationPacker reconciliationPacker = new ReconciliationPacker();
		BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class, EBContext.getContext().getBankLoginID());
		requestStr = reconciliationPacker.packB2e0358(yearMonth,bocnetCommConfig);
		
        
        logger.info("中国银行余额对账单查询-{}-请求报文：\n{}", getBizCode(), requestStr);
        return requestStr;
    }
    
    public BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr) {
        // The parser needs the login-specific config as well, so it is built again here from the
        // current EBContext.
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class, EBContext.getContext().getBankLoginID());
        logger.info("中国银行余额对账单查询-{}-响应报文：\n{}", getBizCode(), responseStr);
        ReconciliationParse reconciliationParse = new ReconciliationParse();
        List<String> result = reconciliationParse.parseB2e0358(responseStr,bocnetCommConfig);
        return BankReconciliationResponseEB.success(result);
    }

    public static List<String> queryBalanceReconciliationDetail(String accNo, LocalDate transDate) {
        List<String> detailInfos = new ArrayList<String>(1);
        // A new instance per call keeps this loop's page counter and last-page flag apart from any
        // other user of the class.
        BankBalanceReconciliationQuery bankBalanceReconciliationQuery = new BankBalanceReconciliationQuery();
        // The same request object is reused on every page; only the instance's page counter
        // changes between calls.
        BankReconciliationRequest bankReceiptRequest = BankReconciliationRequest.builder().accNo(accNo).transDate(transDate).build();
        // Paging starts at "1" with the last-page flag cleared, so the loop runs at least once.
        bankBalanceReconciliationQuery.setCurrentPage("1");
        bankBalanceReconciliationQuery.setLastPage(false);
        // 逐页查询，直到返回无数据
        while(!bankBalanceReconciliationQuery.isLastPage()) {
            BankReconciliationResponseEB response = bankBalanceReconciliationQuery.doBiz(bankReceiptRequest);
            if (Objects.nonNull(response) && Objects.nonNull(response.getData())) {
                // getData is cast to a raw List; its elements are the strings that parseB2e0358
                // produced.
                detailInfos.addAll((List)response.getData());
                // The page is kept as text, parsed and incremented; if pages 1 and 2 return data
                // and page 3 returns none, the lists of pages 1 and 2 are returned and the counter
                // ends at 3.
                int currentPage = Integer.parseInt(bankBalanceReconciliationQuery.getCurrentPage());
                bankBalanceReconciliationQuery.setCurrentPage(currentPage + 1);
            } else {
                // A null response or null data is the only stop condition; everything collected so
                // far is still returned.
                bankBalanceReconciliationQuery.setLastPage(true);
            }
        }
        return detailInfos;
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "b2e0358";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("余额对账单查询", "BankBalanceReconciliationQuery_0", "ebg-receipt-banks-boc-net", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/B2EC/E2BServlet");
    }


}
