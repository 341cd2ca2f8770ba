/*
 * Parses the bank's XML replies to the three reconciliation requests built by
 * ReconciliationPacker. Each method decodes the string with IOUtils' charset and runs
 * Parser.parserB2eError. It then reads trans, the matching trn-…-rs element and its status. A
 * status message containing the configured CONNECT_ERROR text, or a rspcod other than "B001", is
 * treated as failure. parseB2e0358 and parseB2e0359 throw ReceiptException on failure.
 * parseB2e0360 instead returns a fail response built from the request's reconciliation number and
 * month. parseB2e0358 also sets the "lastPageKey" running parameter that ends the paging loop
 * driven by "pageKey".
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Parser;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom.Document;
import org.jdom.Element;

public class ReconciliationParse {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationParse.class);

    /**
     * 对账列表查询响应解析
     * @param responseStr
     * @return
     */
    public List<String> parseB2e0358(String responseStr, BOCNETCommConfig bocnetCommConfig) {
        // A document that cannot be built stops here with NullPointerException from
        // requireNonNull, before any status check.
        Element root = Objects.requireNonNull(JDomUtils.str2Doc(responseStr, IOUtils.getCharsetName())).getRootElement();
        try {
            // Any error Parser reports is wrapped in ReceiptException, so callers see one
            // exception type.
            Parser.parserB2eError(root);
        } catch (Exception e) {
            throw new ReceiptException(e);

        }
        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0358-rs");
        Element status = trn.getChild("status");
        // 处理码
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // The connection-error test runs before the code test, so such replies throw with the bank
        // message alone rather than the full response.
        if (EBGStringUtils.isNotEmpty(rspmsg) && rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))) {
            throw new ReceiptException(rspmsg);
        }
        // 如果处理码不为B001 则不成功
        if (! "B001".equals(rspcod)) {
            // The whole response string goes into the message, which keeps rspcod and rspmsg
            // available for diagnosis.
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误:%s","ReconciliationParse_1", "ebg-receipt-banks-boc-net",new Object[0]), responseStr));
        }
        // 总条数
        String total = trn.getChildTextTrim("totalnum");
        // 返回条数
        String backnum = trn.getChildTextTrim("backnum");
        // 当前查询页
        String currentPage = RequestContextUtils.getRunningParam("pageKey");
        // This is the end index of the current page, unlike the packer's start index. For page 2
        // and totalnum 70, 2*35 = 70, and 70 <= 70 marks it as the last page.
        int startIndex = Integer.parseInt(currentPage) * 35;
        if (Integer.parseInt(total) <= startIndex) {
            // lastPageKey is only ever set to true here; the code never clears it.
            RequestContextUtils.setRunningParam("lastPageKey", String.valueOf(true));
        }

        // Each b2e0358-rs child becomes one JSON string with keys cif, reconciliationNo,
        // protocolNo, overdueFlag and yearMonth.
        List<Element> elementList = trn.getChildren("b2e0358-rs");
        List<String> result = new ArrayList<>(16);
        if (elementList != null) {
            for (Element element : elementList) {
                JSONObject jsonObject = new JSONObject();
                String cif = element.getChildTextTrim("cif");
                String reconciliationNo = element.getChildTextTrim("stmtnum");
                String protocolNo = element.getChildTextTrim("conagrno");
                String checkMonth = element.getChildTextTrim("checkmonth");
                String overdueFlag = element.getChildTextTrim("overdueflag");

                jsonObject.put("cif",cif);
                jsonObject.put("reconciliationNo",reconciliationNo);
                jsonObject.put("protocolNo",protocolNo);
                jsonObject.put("overdueFlag",overdueFlag);
                jsonObject.put("yearMonth",checkMonth);

                // When the config is "false", only rows whose overdueflag is exactly "1" are kept,
                // matching the flag packB2e0358 sends. Any other config value keeps every row.
                if (Objects.equals(bocnetCommConfig.getIsDownloadOverdueReconciliation(),"false")) {
                    if (Objects.equals(overdueFlag, "1")) {
                        result.add(jsonObject.toJSONString());
                    }
                } else {
                    result.add(jsonObject.toJSONString());
                }

            }
        }
        return result;
    }

    /**
     * 对账文件下载响应解析
     * @param responseStr
     * @return
     */
    public String parseB2e0359(String responseStr) {
        // Same decoding and error wrapping as parseB2e0358.
        Element root = Objects.requireNonNull(JDomUtils.str2Doc(responseStr, IOUtils.getCharsetName())).getRootElement();
        try {
            Parser.parserB2eError(root);
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0359-rs");
        Element status = trn.getChild("status");
        // 处理码
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        if (EBGStringUtils.isNotEmpty(rspmsg) && rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))) {
            throw new ReceiptException(rspmsg);
        }
        // 如果处理码不为B001 则不成功
        if (! "B001".equals(rspcod)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误:%s","ReconciliationParse_1", "ebg-receipt-banks-boc-net",new Object[0]), responseStr));
        }
        // 对账单文件
        Element rs = JDomUtils.getUnNullChildElement(trn, "b2e0359-rs");
        // 只会返回一个对账单文件
        String fileName = JDomUtils.getUnNullChildText(rs, "filename");
        // Only the first filename element of the first b2e0359-rs is read. A blank name is an
        // error, not an empty result.
        if (StringUtils.isEmpty(fileName)) {
            throw new ReceiptException(ResManager.loadKDString("未返回对账单文件名","ReconciliationParse_2", "ebg-receipt-banks-boc-net",new Object[0]));
        }
        return fileName;
    }


    /**
     * 对账文件反馈
     * @param responseStr
     * @return
     */
    public BalanceReconciliationResponseEB parseB2e0360(BalanceReconciliationRequestEB request, String responseStr) {
        Element root = Objects.requireNonNull(JDomUtils.str2Doc(responseStr, IOUtils.getCharsetName())).getRootElement();
        try {
            Parser.parserB2eError(root);
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0360-rs");
        Element status = trn.getChild("status");
        // 处理码
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        String reconciliationNo = request.getReconciliationNo();
        String reconciliationYearMonth = request.getReconciliationYearMonth();
        // Unlike the other two parsers, failure here returns a response object instead of
        // throwing, and it carries the bank's code and message.
        if ((EBGStringUtils.isNotEmpty(rspmsg) && rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR")))
                || !"B001".equals(rspcod)) {
            return BalanceReconciliationResponseEB.fail(reconciliationNo,reconciliationYearMonth,rspcod,rspmsg);
        }
        // 对账反馈响应报文
        Element rs = JDomUtils.getUnNullChildElement(trn, "b2e0360-rs");
        // The inner b2e0360-rs has its own status. Success needs "B001" at both the outer and the
        // inner level.
        Element rs_status = rs.getChild("status");
        String rs_rspcod = rs_status.getChildTextTrim("rspcod");
        String rs_rspmsg = rs_status.getChildTextTrim("rspmsg");
        if ((EBGStringUtils.isNotEmpty(rs_rspmsg) && rs_rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR")))
                || !"B001".equals(rs_rspcod)) {
            return BalanceReconciliationResponseEB.fail(reconciliationNo,reconciliationYearMonth,rs_rspcod,rs_rspmsg);
        } else {
            // The success result reports the inner rspcod and rspmsg, not the outer ones.
            return BalanceReconciliationResponseEB.success(reconciliationNo, reconciliationYearMonth, rs_rspcod, rs_rspmsg);
        }
    }
}
