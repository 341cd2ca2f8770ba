/*
 * Packs and unpacks the DCFDFBRT receipt query for one account and one day. pack always builds the
 * same body shape, with rrcflg fixed at 1 and empty amount and code filters. It adds a head with a
 * new sequence value and returns MsgPacker's output. parse runs the reply through MsgParser and
 * returns it as a success. Unlike the asynchronous query, it takes no caller-supplied body and
 * logs nothing on the request side.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.api;

import com.alibaba.fastjson.JSONObject;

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
 * 招商银行无前置机版-回单-电子回单查询
 */
public class BankReceiptInfoRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptInfoRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        String transDate = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate(),"yyyy-MM-dd");
        JSONObject body = new JSONObject();
        body.put("eacnbr", accNo);
        // Both date bounds use the same day string, so a request never spans more than one date.
        body.put("begdat", transDate);
        body.put("enddat", transDate);
        // rrcflg is always the string 1 here rather than being taken from the request string.
        body.put("rrcflg", "1");
        body.put("begamt", "");
        body.put("endamt", "");
        body.put("rrccod", "");

        JSONObject head = JsonUtil.getHead("DCFDFBRT", Sequence.genSequence());
        JSONObject request = JsonUtil.getrequest(head, body);
        // The packed text is returned without being logged; only the response side is logged, in
        // parse.
        return MsgPacker.getSendMsg(request, logger,"DCFDFBRT");
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String rspStr) {
        String accNo = bankReceiptRequest.getAccNo();
        String transDate = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate(),"yyyy-MM-dd");
        logger.info("招行无前置机-DCFDFBRT接口响应(加密)报文-{}-{}：{}",accNo,transDate,rspStr);
        // The decrypted text is wrapped as a success unchanged; no field of it is checked here.
        String res = MsgParser.getReceMsg(rspStr,logger);
        logger.info("招行无前置机-DCFDFBRT接口响应(解密)报文-{}-{}：{}",accNo,transDate,res);
        return BankReceiptResponseEB.success(res);
    }

    @Override
    public String getDeveloper() {
        return "TEST";
    }

    @Override
    public String getBizCode() {
        return "DCFDFBRT";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单查询","BankReceiptInfoRequestImpl_0","ebg-receipt-banks-cmb-opa",new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Only the content type is added; unlike the other request classes here, no User-Agent is
        // set.
        connectionFactory.setHttpHeader("Content-Type","application/x-www-form-urlencoded");
    }

}
