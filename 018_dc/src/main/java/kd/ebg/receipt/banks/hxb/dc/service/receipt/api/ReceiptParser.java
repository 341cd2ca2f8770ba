/*
 * Parses the bank's '#'-delimited reply to an xhj8035 receipt query into a success response
 * holding one small JSON string per receipt detail. After normalising the text with
 * ResponseStrUtil, it checks the leading response code and reads the count and total fields. It
 * marks the shared request context as on its last page once the total fits within the pages
 * fetched so far. Each detail is split on '|' and must belong to the requested account; only
 * amount, bill code and debit/credit flag are kept.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt.api;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hxb.dc.service.receipt.ResponseStrUtil;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class ReceiptParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptParser.class);

    /**
     * Needs the running parameter "pageKey" to hold an integer; otherwise Integer.parseInt throws
     * NumberFormatException before any detail is read.
     */
    public static BankReceiptResponseEB parseXhj8035(BankReceiptRequest request, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);
        String[] elements = EBGStringUtils.split(responseStr, "#");
        if (elements == null || elements.length < 1) {
            throw new EBServiceException(ResManager.loadKDString("银行返回报文为空", "ReceiptParser_0", "ebg-receipt-banks-hxb-dc", new Object[0]));
        } else {
            String responseCode = elements[0];
            // Code EL4418 returns an empty success without touching the last-page flag, so paging
            // state is left unchanged.
            if ("EL4418".equals(responseCode)) {
                return BankReceiptResponseEB.success();
            } else if (!"000000".equals(responseCode)) {
                String errorMsg = String.format(ResManager.loadKDString("下载电子回单失败 ！ 失败响应码：%s", "ReceiptParser_4", "ebg-receipt-banks-hxb-dc", new Object[0]), responseCode);
                throw new EBServiceException(errorMsg);
            } else {
                // Field 1 is a detail count; any value below 1 is treated as an empty reply even
                // when the code is 000000.
                if (Integer.parseInt(elements[1]) < 1) {
                    throw new EBServiceException(ResManager.loadKDString("银行返回报文明细为空", "ReceiptParser_2", "ebg-receipt-banks-hxb-dc", new Object[0]));
                }

                String totalStr = elements[2];
                int total = Integer.parseInt(totalStr);
                List<String> stringList = new ArrayList(16);
                // Read as a zero-based page index: with total 250, page 1 gives 200 and stays
                // open, while page 2 gives 300 and sets lastPageKey.
                int currentPage = Integer.parseInt(RequestContextUtils.getRunningParam("pageKey"));
                // 100 records per page: flag the last page once the total is covered
                if (total <= (currentPage + 1) * 100) {
                    RequestContextUtils.setRunningParam("lastPageKey", String.valueOf(true));
                }

                // Details start at field 8, and the final '#' field is not parsed as a detail.
                for (int i = 8; i < elements.length - 1; ++i) {
                    String[] details = EBGStringUtils.split(elements[i], "|");
                    String accountNo = details[0];
                    // A single detail for another account aborts the whole parse rather than being
                    // skipped.
                    if (!Objects.equals(accountNo, request.getAccNo())) {
                        throw new ReceiptException(String.format(ResManager.loadKDString("xhj8035接口返回回单明细的账号跟实际请求的账号不一致，请求账号为[%1$s],返回账号为[%2$s]", "ReceiptParser_5", "ebg-receipt-banks-hxb-dc", new Object[0]), request.getAccNo(), accountNo));
                    }

                    String transDate = details[1];
                    String Amount = details[2];
                    String creditDebitFlag = details[3];
                    String currency = details[4];
                    String dfAccount = details[5];
                    String dfAccName = details[6];
                    String dfBankNo = details[7];
                    String dfBank = details[8];
                    String billType = details[9];
                    String billCode = details[10];
                    String PrintTimes = details[11];
                    String custMemo = details[12];
                    String txnComment = details[13];
                    String fileID = details[14];
                    String fileURL = details[15];
                    transDate.replace("-", "");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("amount", Amount);
                    jsonObject.put("billCode", billCode);
                    jsonObject.put("creditDebitFlag", creditDebitFlag);
                    // Each entry is a standalone JSON text with keys amount, billCode and
                    // creditDebitFlag, in response order.
                    stringList.add(jsonObject.toJSONString());
                }

                return BankReceiptResponseEB.success(stringList);
            }
        }
    }
}
