package kd.ebg.receipt.business.receipt.atom.reconciliation;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.AbstractBankXmlImpl;

/**
 * Base for the balance-reconciliation feedback message: subclasses supply pack and parse, and
 * doBiz sends the packed request over the bank login's exchange connection.
 */
public abstract class AbstractBankBalanceReconciliationImpl extends AbstractBankXmlImpl implements IBankBalanceReconciliation {

    public abstract String pack(BalanceReconciliationRequestEB request);

    public abstract BalanceReconciliationResponseEB parse(BalanceReconciliationRequestEB request, String responseStr);

    @Override
    public BalanceReconciliationResponseEB doBiz(BalanceReconciliationRequestEB request) {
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
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额对账反馈出现异常%s", "AbstractBankBalanceReconciliationImpl_0", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
        }
    }

    @Override
    public boolean match(BalanceReconciliationRequestEB request) {
        return true;
    }

    /**
     * The feedback goes through the front-end machine, so it holds the FEP lock of the bank
     * version.
     */
    @Override
    public boolean needLock() {
        return true;
    }
}
