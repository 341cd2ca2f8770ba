/*
 * Queries one account's transaction history, page by page. pack builds an XML Message whose Head
 * comes from GZC_DC_Packer and whose Body carries the account, the CNY currency, the date range
 * and the paging fields. parse checks the Head through GZC_DC_Parser and turns each Map entry of
 * the Body list into a DetailInfo. The paging state lives in the inherited current-page and
 * last-page fields. pack starts at page 1 when no page is set, and parse advances the page and
 * decides whether another request is needed, so pack and parse must alternate for the same
 * request.
 */
package kd.ebg.receipt.banks.gzc.dc.services.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.atomic.IHisDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 提供历史明细查询功能
 */
public class DetailImpl extends AbstractDetailImpl implements IHisDetail, IDetail {
    /**
     * Number of records requested per page; parse compares the returned Size against this to
     * decide whether the page was the last one.
     */
    public static final int PageSize = 10;

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return doBiz(request);
    }


    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        BankAcnt acnt = bankDetailRequest.getHeader().getAcnt();
        String accNo = acnt.getAccNo();
        //获取根节点- Message
        Element root = GZC_DC_Packer.packRoot(getBizCode());
        //获取节点- Body
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AC_NO", accNo);
        // Currency is fixed to CNY, so no other currency is ever requested.
        String acctCcyCd = "CNY";
        JDomUtils.addChild(body, "ACCT_CCY_CD", acctCcyCd);
        // Both dates are sent in the eight-digit yyyyMMdd form.
        JDomUtils.addChild(body, "BeginDate", LocalDateUtil.formatDate(bankDetailRequest.getStartDate(), "yyyyMMdd"));
        JDomUtils.addChild(body, "EndDate", LocalDateUtil.formatDate(bankDetailRequest.getEndDate(), "yyyyMMdd"));
        String pageTag = getCurrentPage();
        // An empty or "0" page marker means no page has been fetched yet, so the first request
        // asks for page 1; later requests use the page that parse advanced to.
        if (StringUtils.isEmpty(pageTag) || "0".equalsIgnoreCase(pageTag)) {
            setCurrentPage(1);
        }
        JDomUtils.addChild(body, "PageIndex", getCurrentPage());
        JDomUtils.addChild(body, "PageSize", String.valueOf(PageSize));
        //转换为字符串
        String encoding = EBContext.getContext().getCharsetName();
        // Serialises the message with the charset of the current EBContext.
        return JDomUtils.root2String(root, encoding);
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse response = new EBBankDetailResponse(parseDetails(request, responseStr));
        return response;
    }

    /**
     * Throws a service exception carrying the bank's code and message when the Head code is
     * anything other than "00000000"; otherwise it returns this page's entries, which may be an
     * empty list.
     */
    private List<DetailInfo> parseDetails(BankDetailRequest rqst, String rspStr) {
        List<DetailInfo> detailList = new ArrayList<>(16);
        //创建document 构造document对象
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        //获取业务返回码信息，判断是否成功
        BankResponse headRsp = GZC_DC_Parser.parseINFO(root);
        if (!"00000000".equals(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("赣州银行响应码:%s", "DetailImpl_3", "ebg-receipt-banks-gzc-dc", new Object[0]), headRsp.getResponseCode())
                    + String.format(ResManager.loadKDString(";出错原因为:%s", "DetailImpl_4", "ebg-receipt-banks-gzc-dc", new Object[0]), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element body = root.getChild("Body");
        String size = body.getChildTextTrim("Size");
        // A Size of "0" ends paging at once and returns an empty list without advancing the page.
        if ("0".equalsIgnoreCase(size)) {
            this.setLastPage(true);
            return detailList;
        }
        // Moves the page forward so that the next pack asks for the following page; for example,
        // after page 1 is parsed, the next request carries PageIndex 2.
        int page = Integer.parseInt(getCurrentPage()) + 1;
        this.setCurrentPage(page);
        //本页条数少于每页大小即为最后一页
        if (StringUtils.isNotEmpty(size)) {
            int pageSize = Integer.parseInt(size);
            if (pageSize < PageSize) {
                this.setLastPage(true);
            } else {
                this.setLastPage(false);
            }
        } else {
            setLastPage(true);
        }
        Element tranList = body.getChild("List");
        // Each Map child is one transaction; its REFNBR supplies both the bank detail sequence ID
        // and the receipt number.
        List list = tranList.getChildren("Map");
        for (int i = 0; i < list.size(); i++) {
            Element node = (Element) list.get(i);
            //银行交易流水号 -PayBankDetailSeqID
            String refnbr = node.getChildTextTrim("REFNBR");
            //借贷标志 DEBIT_LND_FLG
            String debitLndFlg = node.getChildTextTrim("DEBIT_LND_FLG");
            // 发生额
            String amount = node.getChildTextTrim("Amount");
            //交易对方账号
            String txCntptyAcctNum = node.getChildTextTrim("TX_CNTPTY_ACCT_NUM");
            DetailInfo detail = new DetailInfo();
            detail.setPayBankDetailSeqID(refnbr);
            detail.setExplanation(debitLndFlg);
            detail.setReceiptNo(refnbr);
            detail.setUseCN(amount);
            detail.setOppAccNo(txCntptyAcctNum);
            detailList.add(detail);
        }
        return detailList;
    }

    @Override
    public String getDeveloper() {
        return "LW";
    }

    /**
     * Transaction code that GZC_DC_Packer writes into the E2BTrsCode element of the request Head.
     */
    @Override
    public String getBizCode() {
        return "10000001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史交易明细查询", "DetailImpl_2", "ebg-receipt-banks-gzc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Keeps the inherited factory settings and adds an XML Content-Type header that declares
        // UTF-8.
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
    }
}
