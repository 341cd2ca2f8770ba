/*
 * Adapts this bank's receipt query to the framework's IReceipt contract: pack and parse hand off
 * to ReceiptPacker and ReceiptParser, and queryReceipt runs the inherited doBiz. match decides
 * whether this implementation takes a request, based on the receipt format, the login's download
 * setting and the calling client.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginReceiptProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class ReceiptImpl extends AbstractReceiptImpl implements IReceipt {

    @Override
    public String getDeveloper() {
        return "hxb_receipt";
    }

    @Override
    public String getBizCode() {
        // No business code is supplied for this implementation; callers get null.
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("华夏银行电子回单", "ReceiptImpl_0", "ebg-receipt-banks-hxb-dc");
    }

    @Override
    public ReceiptResponseEB queryReceipt(ReceiptRequest request) {
        return doBiz(request);
    }

    @Override
    public String pack(ReceiptRequest request) {
        return ReceiptPacker.pack(request);
    }

    @Override
    public ReceiptResponseEB parse(ReceiptRequest request, String responseStr) {
        return ReceiptParser.parse(request, responseStr);
    }

    @Override
    public boolean match(ReceiptRequest request) {
        // Requests that want file-format receipts are left to another implementation.
        if (RequestContextUtils.receiptFormatIsFile()) {
            return false;
        }
        if (request.getHeader() != null) {
            String bankLoginId = request.getHeader().getBankLoginID();
            // Config is looked up per bank login; when the delayed-download switch is "off", any
            // caller matches, otherwise only the client named SYSTEM_RECEIPT_API does.
            BankLoginReceiptProperties bankLoginReceiptProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginReceiptProperties.class, bankLoginId);
            //未延迟下载
            if (Objects.equals(bankLoginReceiptProperties.getIsNSyncDownloadReceipt(), "off")) {
                return true;
            }
            //延迟下载，只能是系统调用
            if (!Objects.equals(request.getHeader().getClientName(), "SYSTEM_RECEIPT_API")) {
                return false;
            }
            return true;
        }
        // A request without a header never matches, since no login config can be looked up for it.
        return false;
    }
}
