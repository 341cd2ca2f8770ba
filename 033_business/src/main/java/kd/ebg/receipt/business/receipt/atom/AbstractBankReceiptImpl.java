package kd.ebg.receipt.business.receipt.atom;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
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
        // The %s text is passed to exchange as the error message for a failed exchange.
        return exchange(() -> this.pack(bankReceiptRequest), receive -> this.parse(bankReceiptRequest, receive),
                ResManager.loadKDString("回单交易出现异常%s", "AbstractBankReceiptImpl_0", "ebg-receipt-business", new Object[0]));
    }

    /**
     * Runs one exchange and returns what the bank answered (the response data); subclasses that
     * page override it to collect every page.
     */
    public Object process(BankReceiptRequest bankReceiptRequest) {
        BankReceiptResponseEB response = this.doBiz(bankReceiptRequest);
        // A null response yields null instead of throwing. Callers must handle both.
        return response == null ? null : response.getData();
    }

    @Override
    public boolean match(BankReceiptRequest bankReceiptRequest) {
        // These classes are called directly by the bank's task steps, never picked by match.
        return true;
    }
}
