/*
 * Fetches electronic receipts page by page and merges them into a single response. queryReceipt
 * resets the pageTag field to the first-page tag and then calls the inherited doBiz repeatedly.
 * pack reads pageTag to choose which page number to send. parse advances pageTag from the bank
 * reply and then delegates to ReceiptParser. Because pageTag is instance state shared by these
 * three methods, one instance tracks the paging of only one query at a time.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginReceiptProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.springframework.util.CollectionUtils;

public class ReceiptImpl extends AbstractReceiptImpl implements IReceipt {
    private String pageTag;

    public String getDeveloper() {
        return "dev_user";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("兴业银行电子回单", "ReceiptImpl_0", "ebg-receipt-banks-cib-dc", new Object[0]);
    }

    /**
     * Merges the receipts from every page into the response of the last call. If that last
     * response is null, null is returned and the gathered receipts are lost. Pages with an empty
     * receipt list add nothing.
     */
    public ReceiptResponseEB queryReceipt(ReceiptRequest request) {
        ReceiptResponseEB responseEB = new ReceiptResponseEB();
        boolean lastPage = false;
        List<ReceiptInfo> receiptInfos = new ArrayList<>(16);
        pageTag = ReceiptPage.getFirstPageTag();
        while (!lastPage) {
            responseEB = doBiz(request);
            if (responseEB != null
                    && !CollectionUtils.isEmpty(responseEB.getReceiptInfos())) {
                receiptInfos.addAll(responseEB.getReceiptInfos());
            }
            // Within this class only parse moves pageTag forward; if it never ran, the tag would
            // stay "1_Y" and this loop would not end.
            lastPage = ReceiptPage.isLastPage(pageTag);
        }
        if (Objects.nonNull(responseEB)) {
            responseEB.setReceiptInfos(receiptInfos);
        }
        return responseEB;
    }

    public String pack(ReceiptRequest request) {
        return ReceiptPacker.pack(request, pageTag);
    }

    public ReceiptResponseEB parse(ReceiptRequest request, String responseStr) {
        // Advancing the tag before parsing leaves pageTag holding the next page to request, e.g.
        // "1_Y" with MORE="Y" becomes "2_Y".
        pageTag = ReceiptPage.getNextPageTag(responseStr, pageTag);
        return ReceiptParser.parse(request, responseStr);
    }

    @Override
    public boolean match(ReceiptRequest request) {
        //如果返回类型是文件，则不由此实现处理
        if (RequestContextUtils.receiptFormatIsFile()) {
            return false;
        }
        // Without a header there is no bank login whose settings could be read, so the request is
        // rejected.
        if (request.getHeader() != null) {
            String bankLoginId = request.getHeader()
                    .getBankLoginID();
            BankLoginReceiptProperties bankLoginReceiptProperties = EBConfigBuilder.getInstance()
                    .buildConfig(BankLoginReceiptProperties.class, bankLoginId);
            // 非实时拉取回单
            if (Objects.equals(bankLoginReceiptProperties.getIsNSyncDownloadReceipt(), "off")) {
                return true;
            }
            // 实时拉取回单只匹配 SYSTEM_RECEIPT_API 的请求
            if (!Objects.equals(request.getHeader()
                    .getClientName(), "SYSTEM_RECEIPT_API")) {
                return false;
            }
            return true;
        }
        return false;
    }
}
