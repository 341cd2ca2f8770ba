/*
 * Builds and unpacks DCTASKID, which asks for the result of a task identified by its id. pack
 * reads the task id from the request string and puts it in a two-field body with an empty qwenab.
 * It adds a head with a new sequence value, logs the plain request, and returns MsgPacker's
 * output. parse decrypts the reply through MsgParser and returns it as a success. The account
 * number and date do not enter the body; they only label the log lines.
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
 * 招商银行无前置机版-回单-回单异步打印结果查询
 */
public class DcTaskIdRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DcTaskIdRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        // The caller must put the task id into the request string. It goes into the body
        // unchanged, with no check for null or empty.
        String taskId = bankReceiptRequest.getRequestStr();
        // This formatted date is used only in log messages, never in the body.
        String transDate = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate(), "yyyy-MM-dd");
        JSONObject body = new JSONObject();
        body.put("taskid",taskId);
        // qwenab is always sent as an empty string.
        body.put("qwenab","");
        //固定参数
        JSONObject head = JsonUtil.getHead("DCTASKID", Sequence.genSequence());
        JSONObject request = JsonUtil.getrequest(head, body);
        logger.info("招商银行无前置机版——回单异步打印结果查询-DCTASKID-请求-明文-{}-{}-：\n{}", accNo, transDate, request.toJSONString());
        //加密
        String signMsg = MsgPacker.getSendMsg(request, logger,"DCTASKID");
        logger.info("招商银行无前置机版——回单异步打印结果查询-DCTASKID-请求-密文-{}-{}-：\n{}", bankReceiptRequest.getAccNo(), transDate, signMsg);
        return signMsg;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        String accNo = bankReceiptRequest.getAccNo();
        String transDate = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate(), "yyyy-MM-dd");
        logger.info("招商银行无前置机版——回单异步打印结果查询-DCTASKID-响应报文-{}-{}-：\n{}", accNo, transDate, responseStr);
        // Whatever MsgParser returns is wrapped as a success; any task status inside the reply is
        // not examined here.
        String res = MsgParser.getReceMsg(responseStr,logger);
        logger.info("招商银行无前置机版——回单异步打印结果查询-（DCTASKID）响应-解密-{}-{}：{}", accNo, transDate, res);
        return BankReceiptResponseEB.success(res);
    }

    @Override
    public String getDeveloper() {
        return "LW";
    }

    @Override
    public String getBizCode() {
        return "DCTASKID";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单异步打印结果查询-DCTASKID", "DcTaskIdRequestImpl_0", "ebg-receipt-banks-cmb-opa", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        // These are the same two headers the asynchronous query adds: a form content type and a
        // fixed User-Agent.
        connectionFactory.setHttpHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
    }

}
