/*
 * Turns the bank's xhj5003 reply into ReceiptInfo records. The reply is cut down to its payload
 * line by ResponseStrUtil, split on '#', and checked by its leading response code; each following
 * element is one '|'-separated receipt detail. For each detail it fills own and counterparty
 * accounts, sets debit or credit by comparing the request account with the payer, and derives a
 * receipt number either from the MatchRule service (new rule, switched on per login config) or by
 * plain concatenation.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class ReceiptParser {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptParser.class);

    public static ReceiptResponseEB parse(ReceiptRequest request, String responseStr) {
        logger.info("{}-{}-{}-华夏银行回单查询接口返回报文：{}",
                request.getHeader().getAcnt().getAccNo(),
                request.getStartDate(),
                request.getEndDate(),
                responseStr
        );
        responseStr = ResponseStrUtil.process(responseStr);
        ReceiptResponseEB responseEB = new ReceiptResponseEB();
        responseEB.setCompleteFlag(0);
        List<ReceiptInfo> receiptInfos = new ArrayList<>(16);
        String elements[] = EBGStringUtils.split(responseStr, "#");
        if (elements == null || elements.length < 1) {
            throw new EBServiceException(ResManager.loadKDString("银行返回报文为空", "ReceiptParser_0", "ebg-receipt-banks-hxb-dc"));
        }
        String responseCode = elements[0];

        // Code EL4418 is handled as a finished query with zero receipts instead of an error.
        if ("EL4418".equals(responseCode)) {
            responseEB.setCompleteFlag(1);
            responseEB.setReceiptInfos(receiptInfos);
            return responseEB;
        } else if (!"000000".equals(responseCode)) {
            String errorMsg = String.format(ResManager.loadKDString("下载电子回单失败 ！ 失败响应码：%s", "ReceiptParser_4", "ebg-receipt-banks-hxb-dc"), responseCode);
            throw new EBServiceException(errorMsg);
        }
        // elements[1] holds the detail count; zero or a negative count fails the parse, and a
        // non-numeric value throws NumberFormatException.
        if (Integer.parseInt(elements[1]) < 1) {
            throw new EBServiceException(ResManager.loadKDString("银行返回报文明细为空", "ReceiptParser_2", "ebg-receipt-banks-hxb-dc"));
        }

        String bankLoginId = request.getHeader().getBankLoginID();
        HxbDcCommConfig bankLoginReceiptProperties = EBConfigBuilder.getInstance().buildConfig(HxbDcCommConfig.class, bankLoginId);
        // Only the exact string "true" enables the new matching rule; null or any other text keeps
        // the concatenation rule.
        boolean isUseNewRule = Objects.equals(bankLoginReceiptProperties.getIsUseNewRule(), "true");

        //同一天、同对方、同金额匹配规则计数器
        Map<String, Integer> countMap = new HashMap<>(16);
        // Details run from index 2 up to but not including the last element, so the last '#'
        // element is never read as a detail; each detail needs at least 12 '|' fields or indexing
        // fails.
        for (int i = 2; i < elements.length - 1; i++) {
            String[] details = EBGStringUtils.split(elements[i], "|");
            String payerAcntName = details[0];
            String payerAcntNo = details[1];
            String payerBankName = details[2];
            String Amount = details[3];
            String useCn = details[4];
            String payeeAcntName = details[5];
            String payeeAcntNo = details[6];
            String payeeBankName = details[7];
            String ebillKey = details[8];
            String transDate = details[9];
            String transDateString = transDate.replace("-", "");
            // The serial number is parsed as int, so leading zeros vanish ("00012" becomes 12) and
            // a value beyond int range throws.
            int tranSerialNo = Integer.parseInt(details[10]);
            String creditDebitFlag = details[11];
            ReceiptInfo rInfo = new ReceiptInfo();
            rInfo.setFileFlag("0");
            rInfo.setTranSerialNo(tranSerialNo + "");

            String otherAcc = null;
            //金额正反向赋值
            rInfo.setAccNo(payerAcntNo);
            rInfo.setAccName(payerAcntName);
            rInfo.setBankName(payerBankName);
            rInfo.setOppAccNo(payeeAcntNo);
            rInfo.setOppAccName(payeeAcntName);
            rInfo.setOppBankName(payeeBankName);
            //请求参数本方账号和返回报文付款方账户一致，则代表为付方
            if (request.getAccNo().equals(payerAcntNo)) {
                rInfo.setDebitAmount(Amount);
                rInfo.setCreditAmount("0");
            } else {
                rInfo.setDebitAmount("0");
                rInfo.setCreditAmount(Amount);
            }
            // The counterparty used for matching follows the bank's flag instead: flag "1" picks
            // the payee, anything else the payer.
            if ("1".equals(creditDebitFlag)) {
                otherAcc = payeeAcntNo;
            } else {
                otherAcc = payerAcntNo;
            }
            // KD开头的用途去掉前10位
            if (useCn.startsWith("KD") && useCn.length() >= 10) {
                useCn = useCn.substring(10);
            }

            if (isUseNewRule) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], request.getAccNo());
                jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], otherAcc);
                jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], transDateString);
                jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], Amount);
                jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], creditDebitFlag);
                jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], tranSerialNo);
                String jsonStr = jsonObject.toJSONString();
                // The base number comes from MatchRule using the account, the date and the JSON of
                // six match fields.
                String receiptNo = MatchRule.getInstance().getReceiptMatchNo(request.getAccNo(), transDateString, jsonStr);
                // Repeats of the same base number get a four-digit suffix: the first keeps the
                // bare number and is counted as 0, the second becomes base-0001, the third
                // base-0002.
                if (countMap.containsKey(receiptNo)) {
                    int count = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo, count);
                    receiptNo = receiptNo + "-" + String.format("%04d", count);
                } else {
                    countMap.put(receiptNo, 0);
                }
                rInfo.setJson(jsonStr);
                rInfo.setReceiptNo(receiptNo);
            } else {
                // 原始匹配规则：交易日期 + 交易流水号 + 借贷方向flag + 交易金额 + 对手账号
                String detailNo = transDateString + tranSerialNo + creditDebitFlag + Amount + otherAcc;
                rInfo.setReceiptNo(detailNo);
                rInfo.setJson(detailNo);
            }

            rInfo.setAmount(Amount);
            rInfo.setUseCn(useCn);
            rInfo.setEbillKey(ebillKey);
            rInfo.setTransDate(transDateString);
            rInfo.setValidateCode(ebillKey);
            receiptInfos.add(rInfo);
        }
        responseEB.setCompleteFlag(1);
        responseEB.setReceiptInfos(receiptInfos);
        return responseEB;
    }
}
