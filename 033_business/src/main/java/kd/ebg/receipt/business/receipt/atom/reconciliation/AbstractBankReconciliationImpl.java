package kd.ebg.receipt.business.receipt.atom.reconciliation;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.AbstractBankXmlImpl;

/**
 * Base for one bank statement message: subclasses supply pack and parse, and doBiz runs pack,
 * send, recv and parse over the bank login's exchange connection.
 */
public abstract class AbstractBankReconciliationImpl extends AbstractBankXmlImpl implements IBankReconciliation {

    public abstract String pack(BankReconciliationRequest request);

    public abstract BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr);

    @Override
    public BankReconciliationResponseEB doBiz(BankReconciliationRequest request) {
        try {
            //打包
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String requestStr = this.pack(request);

            //连接
            ConnectionFactory connectionFactory = getConnectionFactory();
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            IConnection connection = getConnection(connectionFactory);
            openConnection(connection);
            // 发送接收
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            try (OutputStream outputStream = getOutputStream(connection)) {
                this.send(outputStream, requestStr);
                try (InputStream inputStream = getInputStream(connection)) {
                    String receive = this.recv(inputStream);

                    //解析
                    EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                    return this.parse(request, receive);
                }
            }
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("对账单交易出现异常%s", "AbstractBankReconciliationImpl_0", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
        }
    }

    @Override
    public boolean match(BankReconciliationRequest request) {
        // Called directly by the bank's statement steps, never picked by match.
        return true;
    }
}
