/*
 * Fetches every page of an account's history detail for a date range, sending one B2EActTrsQry
 * message per page. hisDetail resets the page state kept on this instance, then calls doBiz until
 * the last-page flag is set. pack builds a Message with the shared Head and the page to fetch.
 * parse checks the return code, moves the page forward or marks the last page, and then maps the
 * List entries. configFactory points the connection at the transaction's URI, using the login
 * password from the bank parameters.
 */
package kd.ebg.receipt.banks.zyb.dc.service.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zyb.dc.utils.GLBPacker;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IHisDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 历史明细查询（B2EActTrsQry），按页取完一个日期区间的明细。
 * 明细中：Reference 记入 explanation（回单打印的 SeqNo），Amount 记入 reversed1，DcFlag 记入 kdFlag，
 * OppAcNo 记入 oppAccNo。
 */
public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HisDetailImpl.class);

    /**
     * 每页条数
     */
    private static final int PAGE_COUNT = 50;

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        List<DetailInfo> details = new ArrayList<>(16);
        // Page state lives on this instance, so it is reset before the loop; without the reset a
        // second call would start where the last one ended and stop after one round.
        setCurrentPage(1);
        setLastPage(false);
        do {
            // Each round adds one page's details. Only parse ends the loop, by setting the
            // last-page flag, and a failing page throws out of the loop so nothing is returned.
            details.addAll(doBiz(request).getDetails());
        } while (!isLastPage());
        return new EBBankDetailResponse(details);
    }

    @Override
    public String pack(BankDetailRequest request) {
        String accNo = request.getHeader().getAcnt().getAccNo();
        Element root = JDomExtUtils.createRoot("Message");
        // The Head carries the same transaction code that configFactory puts in the URI.
        JDomUtils.addChild(root, GLBPacker.getHeadPackerData(getBizCode()));
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcNo", accNo);
        JDomUtils.addChild(body, "BeginDate", LocalDateUtil.formatDate(request.getStartDate()));
        JDomUtils.addChild(body, "EndDate", LocalDateUtil.formatDate(request.getEndDate()));
        // The page size is fixed at PAGE_COUNT, and parse uses the same constant to decide whether
        // more pages remain.
        JDomUtils.addChild(body, "PageCount", String.valueOf(PAGE_COUNT));
        // This is the current page, set to 1 by hisDetail and advanced by parse.
        JDomUtils.addChild(body, "PageNo", getCurrentPage());
        String requestStr = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        logger.info("中原银行-历史明细查询-{}-第{}页-请求参数：{}", accNo, getCurrentPage(), requestStr);
        return requestStr;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        logger.info("中原银行-历史明细查询-第{}页-响应参数：{}", getCurrentPage(), responseStr);
        // The response is read as GBK, the charset set in the bank metadata and named in the
        // content-type header.
        Element root = JDomUtils.str2DocGBK(responseStr).getRootElement();
        Element sysHead = JDomUtils.getUnNullChildElement(root, "Sys_Head");
        String returnCode = JDomUtils.getUnNullChildText(sysHead, "ReturnCode");
        String returnMsg = JDomUtils.getUnNullChildText(sysHead, "ReturnMsg");
        // Any return code other than 000000 (compared ignoring case) throws before the page state
        // changes.
        if (!"000000".equalsIgnoreCase(returnCode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("历史明细查询失败。返回码：%1$s 返回信息：%2$s",
                    "HisDetailImpl_0", "ebg-receipt-banks-zyb-dc", new Object[0]), returnCode, returnMsg));
        }
        Element body = JDomUtils.getUnNullChildElement(root, "Body");
        // A non-numeric TotleCount makes parseInt throw NumberFormatException.
        int totalCount = Integer.parseInt(JDomUtils.getUnNullChildTextTrim(body, "TotleCount"));
        // With TotleCount 120: page 1 gives 50 < 120 and moves to page 2, and page 2 gives 100 <
        // 120 and moves to page 3. Page 3 gives 150, so it is the last. A count of 0 ends after
        // page 1.
        int currentPage = Integer.parseInt(getCurrentPage());
        // 已取条数达到总条数即为最后一页
        if (currentPage * PAGE_COUNT < totalCount) {
            setCurrentPage(currentPage + 1);
        } else {
            setLastPage(true);
        }
        List<DetailInfo> details = new ArrayList<>(16);
        Element list = body.getChild("List");
        // A page without a List yields no details, but the page state was already updated above,
        // so the loop still advances or ends.
        if (list == null) {
            return new EBBankDetailResponse(details);
        }
        for (Element map : (List<Element>) list.getChildren("Map")) {
            DetailInfo detail = new DetailInfo();
            detail.setExplanation(JDomUtils.getUnNullChildTextTrim(map, "Reference"));
            detail.setReversed1(JDomUtils.getUnNullChildTextTrim(map, "Amount"));
            detail.setKdFlag(JDomUtils.getUnNullChildTextTrim(map, "DcFlag"));
            detail.setOppAccNo(JDomUtils.getUnNullChildTextTrim(map, "OppAcNo"));
            details.add(detail);
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2EActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史明细查询", "HisDetailImpl_1", "ebg-receipt-banks-zyb-dc", new Object[0]);
    }

    /**
     * 与回单打印相同：密码放在 URI 的查询参数中，日志中隐藏。
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        String password = RequestContextUtils.getParameter().getBankParameter("Password");
        factory.setUri("/b2e/" + getBizCode() + ".do?userPassword=" + password + "&SIGDATA=0");
        // The content-type names GBK, the same charset pack uses to write the body.
        factory.setHttpHeader("content-type", "text/xml; charset=GBK");
        logger.info("接口名：{} uri:{}", getBizCode(), "/b2e/" + getBizCode() + ".do?userPassword=******&SIGDATA=0");
    }
}
