package kd.ebg.receipt.business.receipt.atom;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.AbstractBankXmlImpl;

/**
 * Base for one bank receipt message: subclasses supply pack and parse (and may adjust the
 * connection through configFactory or the reading through recv), and doBiz runs pack, send, recv
 * and parse over the bank login's exchange connection.
 */
public abstract class AbstractBankReceiptImpl extends AbstractBankXmlImpl implements IBankReceipt {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankReceiptRequest bankReceiptRequest);

    /**
     * 解析银行响应报文
     */
    public abstract BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr);

    @Override
    public BankReceiptResponseEB doBiz(BankReceiptRequest bankReceiptRequest) {
        try {
            //打包
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String request = this.pack(bankReceiptRequest);

            //连接
            ConnectionFactory connectionFactory = getConnectionFactory();
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            IConnection connection = getConnection(connectionFactory);
            openConnection(connection);
            // 发送接收
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            try (OutputStream outputStream = getOutputStream(connection)) {
                this.send(outputStream, request);
                try (InputStream inputStream = getInputStream(connection)) {
                    String receive = this.recv(inputStream);

                    //解析
                    EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                    return this.parse(bankReceiptRequest, receive);
                }
            }
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("回单交易出现异常%s", "AbstractBankReceiptImpl_0", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Runs one exchange and returns what the bank answered (the response data); subclasses that
     * page override it to collect every page.
     */
    public Object process(BankReceiptRequest bankReceiptRequest) {
        BankReceiptResponseEB response = this.doBiz(bankReceiptRequest);
        return response == null ? null : response.getData();
    }

    @Override
    public boolean match(BankReceiptRequest bankReceiptRequest) {
        // These classes are called directly by the bank's task steps, never picked by match.
        return true;
    }
}
