/*
 * Runs one bank detail query as a fixed sequence: pack the request, open a connection, send,
 * receive, and parse the reply into the response. Before each phase it sets the process flag on
 * the shared EBContext, so the flag holds the phase that was running when something went wrong.
 * The connection factory, connection and stream hooks come from the base class, as do pack, send,
 * recv and parse. Any exception is recorded on the context and rethrown as a service exception
 * that carries the cause's message.
 */
package kd.ebg.receipt.business.detail.atomic;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.AbstractBankXmlImpl;

public abstract class AbstractDetailImpl extends AbstractBankXmlImpl implements IDetailTransfer, IBankService<BankDetailRequest, EBBankDetailResponse, BankDetailRequest> {

    /**
     * 明细查询
     */
    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest detailRequest) {
        try {
            //打包
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String request = this.pack(detailRequest);

            //连接
            ConnectionFactory connectionFactory = getConnectionFactory();
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            IConnection connection = getConnection(connectionFactory);
            openConnection(connection);
            // 发送接收
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            // The input stream's try block is nested inside this one, so the output stream is
            // closed only after the reply has been read and parsed.
            try (OutputStream outputStream = getOutputStream(connection)) {
                this.send(outputStream, request);
                try (InputStream inputStream = getInputStream(connection)) {
                    String receive = this.recv(inputStream);

                    //解析
                    EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                    return this.parse(detailRequest, receive);
                }
            }
        } catch (Exception e) {
            // Parse failures land here too; the exception is stored on the context first, then
            // wrapped with the localized text and the cause's message filled into %s.
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询出现异常%s", "AbstractDetailImpl_1", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
        }
    }

    @Override
    public boolean match(BankDetailRequest detailRequest) {
        // Returns true for every request, whatever its content.
        return true;
    }

    public long getBankInterval() {
        return 0;
    }
}
