/*
 * Downloads one receipt file. The request carries no body: every parameter travels in the URI that
 * configFactory builds from the running params, and parse returns the reply string as a success
 * without changing it. It relies on dse_sessionId and ApsNo already being present in the context's
 * running params.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.receipt;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class DownLoadReceiptImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DownLoadReceiptImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        return "";
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String s) {
        logger.info("\u83b7\u53d6\u5230\u7684\u6587\u4ef6\u6d41\u662f", s);
        return BankReceiptResponseEB.success(s);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "0095";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString(
                "\u83b7\u53d6\u56de\u5355\u6587\u4ef6\u6587\u4ef6\u6d41",
                "DownLoadReceiptImpl_0", "ebg-receipt-banks-bosh-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String dse_sessionId = runningParams.get("dse_sessionId");
        // A new serial number is generated each time the factory is configured, separate from the
        // serialNo of the transaction query.
        String serialNo = Sequence.gen8Sequence();
        String apsNo = runningParams.get("ApsNo");
        // A key missing from running params is concatenated as the text null, and the values are
        // appended without URL encoding.
        factory.setUri("/CM/APINewReceiptPdfDownLoadServlet?" + "dse_sessionId=" + dse_sessionId +
                "&serialNo=" + serialNo + "&ApsNo=" + apsNo);
        factory.setHttpHeader("User-Agent", "MSIE");
    }
}
