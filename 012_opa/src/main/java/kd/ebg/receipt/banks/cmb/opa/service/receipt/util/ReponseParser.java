/*
 * Parses the bank's JSON replies, each shaped as response.head plus response.body. It handles
 * three calls: a receipt list, a paged ASYCALHD query and a DCTASKID call that returns a download
 * URL. Each method first checks head.resultcode against SUC0000 and otherwise throws
 * ReceiptException with the code. The ASYCALHD parser is the only one that turns one specific
 * failure message into a null result instead of an error.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.info.ReceiptInfo;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class ReponseParser {
    private static EBGLogger log = EBGLogger.getInstance().getLogger(ReponseParser.class);

    /**
     * Each element of body.csrrcfdfz2 becomes one ReceiptInfo, in array order. For example, two
     * entries yield a list of two, with filnam, fillen and fildat copied as strings.
     */
    public static List<ReceiptInfo> receiptParse(String receiptResponse) {
        JSONObject request = JSONObject.parseObject(receiptResponse);
        JSONObject response = request.getJSONObject("response");
        JSONObject head = response.getJSONObject("head");
        String resultcode = head.getString("resultcode");
        String resultmsg = head.getString("resultmsg");
        if (!"SUC0000".equals(resultcode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("招商银行无前置机版银行返回错误。错误代码：%1$s，错误描述：%2$s", "ReponseParser_6", "ebg-receipt-banks-cmb-opa"), resultcode, resultmsg));
        }
        JSONObject body = response.getJSONObject("body");
        JSONArray csrrcfdfz2 = body.getJSONArray("csrrcfdfz2");
        // A missing or empty csrrcfdfz2 array is treated as an error rather than returned as an
        // empty list.
        if (csrrcfdfz2 == null || csrrcfdfz2.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("响应报文中没有回单数据，请检查交易明细是否存在", "ReponseParser_2", "ebg-receipt-banks-cmb-opa"));
        }
        List<ReceiptInfo> receiptInfoList = new ArrayList<>(16);
        for (int i = 0; i < csrrcfdfz2.size(); i++) {
            JSONObject obiect = csrrcfdfz2.getJSONObject(i);
            String filnam = obiect.getString("filnam");
            String fillen = obiect.getString("fillen");
            String fildat = obiect.getString("fildat");
            ReceiptInfo info = new ReceiptInfo();
            info.setFILNAM(filnam);
            info.setFILLEN(fillen);
            info.setFILDAT(fildat);
            receiptInfoList.add(info);
        }
        log.info("电子回单查询（DCFDFBRT）响应报文-回单数量：{}", receiptInfoList.size());
        return receiptInfoList;
    }

    /**
     * 解析ASYCALHD响应，将rtndat加入list，返回续传键ctnkeyz2
     */
    public static JSONObject receiptParse_ASYCALHD(String receiptResponse, List<String> list) {
        JSONObject request = JSONObject.parseObject(receiptResponse);
        JSONObject response = request.getJSONObject("response");
        JSONObject head = response.getJSONObject("head");
        String resultcode = head.getString("resultcode");
        String resultmsg = head.getString("resultmsg");
        if (!"SUC0000".equals(resultcode)) {
            // The match is exact against the loaded resource text, so any other wording of "no
            // data" still throws below. A null return tells the caller there was no data; a
            // returned null ctnkeyz2 instead means the body had no continuation key.
            if (ResManager.loadKDString("无符合条件的数据!", "ReponseParser_3", "ebg-receipt-banks-cmb-opa").equals(resultmsg)) {
                // ASYCALHD 接口调用时 如果接口的错误信息是'无符合条件的数据!'则不抛出异常
                return null;
            }
            throw new ReceiptException(String.format(ResManager.loadKDString("招商银行无前置机版银行返回错误。错误代码：%1$s，错误描述：%2$s", "ReponseParser_7", "ebg-receipt-banks-cmb-opa"), resultcode, resultmsg));
        }
        JSONObject body = response.getJSONObject("body");
        JSONObject ctnkeyz2 = body.getJSONObject("ctnkeyz2");
        JSONObject asycalhdz1 = body.getJSONObject("asycalhdz1");
        // When there is no asycalhdz1 record, nothing is added, but the continuation key is still
        // returned so the caller can keep paging.
        if (asycalhdz1 == null || asycalhdz1.size() == 0) {
            return ctnkeyz2;
        }
        String rtndat = asycalhdz1.getString("rtndat");
        // The caller's list is appended to in place; a missing rtndat adds a null entry.
        list.add(rtndat);
        return ctnkeyz2;
    }

    public static String receiptParse_DCTASKID(String receiptResponse) {
        JSONObject request = JSONObject.parseObject(receiptResponse);
        JSONObject response = request.getJSONObject("response");
        JSONObject head = response.getJSONObject("head");
        String resultcode = head.getString("resultcode");
        String resultmsg = head.getString("resultmsg");
        if (!"SUC0000".equals(resultcode)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("招商银行无前置机版银行返回错误。错误代码：%1$s", "ReponseParser_8", "ebg-receipt-banks-cmb-opa"), resultcode, resultmsg));
        }
        JSONObject body = response.getJSONObject("body");
        String fileurl = body.getString("fileurl");
        // A successful resultcode with a null or empty fileurl is also rejected, so the method
        // never returns an empty URL.
        if (StringUtils.isEmpty(fileurl)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("招商银行无前置机版DCTASKID接口返回错误：%1$s，错误描述：%2$s-fileurl字段为空", "ReponseParser_9", "ebg-receipt-banks-cmb-opa"), resultcode, resultmsg));
        }
        return fileurl;
    }
}
