/*
 * Builds and unpacks the ASYCALHD exchange with the bank for one account and one transaction day.
 * pack either reuses a request body passed in through the params map or builds one. It wraps the
 * body with a head that carries a freshly generated sequence value and returns what MsgPacker
 * makes of the result. parse passes the bank's reply through MsgParser and wraps the output as a
 * success. The only state shared between calls is the static logger.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm.JsonUtil;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm.MsgPacker;
import kd.ebg.receipt.banks.cmb.opa.service.receipt.util.gm.MsgParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * 招商银行无前置机版-回单-电子回单异步查询请求
 */
public class AsyCalHdRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AsyCalHdRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo  =bankReceiptRequest.getAccNo();
        // The request string is copied into the body as rrcflg, so the caller sets that value for
        // each request.
        String rrcflg = bankReceiptRequest.getRequestStr();
        String transDate = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate(), "yyyy-MM-dd");
        JSONObject body = new JSONObject();
        // 参数中已带请求体时直接使用
        Map<String,Object> paramMap = bankReceiptRequest.getParamsMap();
        // A caller-supplied body replaces the built one entirely and must be a JSONObject, or the
        // cast fails. None of the fields below, not even eacnbr, are added to it.
        if (paramMap.containsKey("body")){
            body = (JSONObject) paramMap.get("body");
        } else {
        // primod is fixed to PDF. begamt, endamt and rrccod are sent as empty strings rather than
        // left out.
        body.put("primod", "PDF");
        body.put("eacnbr", accNo);
        // begdat and enddat get the same formatted day, so a built body always spans exactly one
        // date.
        body.put("begdat", transDate);
        body.put("enddat", transDate);
        body.put("rrcflg", rrcflg);
        body.put("begamt", "");
        body.put("endamt", "");
        body.put("rrccod", "");
        }
        //固定参数
        JSONObject head = JsonUtil.getHead("ASYCALHD", Sequence.genSequence());
        JSONObject request = JsonUtil.getrequest(head, body);
        logger.info("招商银行无前置机版——电子回单异步查询（ASYCALHD）请求-明文-{}-{}-：\n{}", accNo, transDate, request.toJSONString());
        //加密
        String signMsg = MsgPacker.getSendMsg(request, logger, "ASYCALHD");
        logger.info("招商银行无前置机版——电子回单异步查询（ASYCALHD）请求-密文-{}-{}-：\n{}",accNo,transDate,signMsg);
        return signMsg;
    }


    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String receiptResponse) {
        String accNo = bankReceiptRequest.getAccNo();
        String transDate = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate(), "yyyy-MM-dd");
        logger.info("招商银行无前置机版——电子回单异步查询（ASYCALHD）响应-原始密文-{}-{}-：\n{}", accNo, transDate, receiptResponse);
        String res = MsgParser.getReceMsg(receiptResponse, logger);
        logger.info("招商银行无前置机版——电子回单异步查询（ASYCALHD）响应-解密-{}-{}：{}", accNo, transDate, res);
        // The decrypted text is wrapped as a success without being inspected, so no field of the
        // reply is checked here.
        return BankReceiptResponseEB.success(res);
    }

    @Override
    public String getDeveloper() {
        return "lw";
    }

    @Override
    public String getBizCode() {
        return "ASYCALHD";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单异步查询（ASYCALHD）请求", "AsyCalHdRequestImpl_0", "ebg-receipt-banks-cmb-opa", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // A form-encoded content type and a fixed User-Agent are added on top of what the base
        // configuration sets.
        connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        connectionFactory.setHttpHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
    }
}
