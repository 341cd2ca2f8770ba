/*
 * Looks up the id of the receipt file at the ZSB_OPA bank for one transaction serial number on an
 * account. doBiz passes account, formatted date and serial to processDetail. processDetail
 * initializes the SDK and sends a yqwfw_qryReceiptInfo message with a fresh trace number and a
 * body of accNo and serialNo. It then checks the result code and returns receiptFileName from the
 * response body. The id comes back as the response data, which BankReceiptFetchListImpl stores as
 * the entry's file link.
 */
package kd.ebg.receipt.banks.zsb.opa.service.receipt.api;

import com.alibaba.fastjson.JSON;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.opa.utils.SdkInit;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * @description 获取银行回单文件名称
 */
public class GetBankReceiptFileName extends AbstractBankReceiptImpl implements IBankReceipt {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(GetBankReceiptFileName.class);

    /**
     * @param request 账号、日期及流水号
     * @return 回单文件名称
     */
    @Override
    public BankReceiptResponseEB doBiz(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        // The date is used only in log lines; the bank request carries just the account and the
        // serial.
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());
        String serialNo = request.getRequestStr();
        // Success is always reported here, since any failure leaves processDetail by an exception
        // instead.
        return BankReceiptResponseEB.success(processDetail(accNo, transDateStr, serialNo));
    }


    private String processDetail(String accNo, String transDateStr, String serialNo) {
        SdkInit.init();
        ApiHeader header = new ApiHeader();
        header.setMsgtype("yqwfw_qryReceiptInfo");
        header.setTraceno(Sequence.genSequence());
        Map<String, Object> body = new HashMap<>(5);
        body.put("accNo", accNo);
        body.put("serialNo", serialNo);
        logger.info("浙商sdk明细请求参数:{}", body);
        String rsp = "";
        try {
            ApiRspData data = ServiceBean.getService().invoke(header, body);
            // The whole response is turned into JSON only so it can be logged.
            rsp = JSON.toJSONString(data);
            logger.info("浙商yqwfw_qryReceiptInfo请求-{}-{}-流水号：{}-返回报文：{}", accNo, transDateStr, serialNo, rsp);
            String code = data.getResultcode();
            String desc = data.getResultdesc();
            // Only 000000 counts as success.
            if (!code.equals("000000")) {
                throw new ReceiptException(
                        String.format(ResManager.loadKDString("浙商无前置机版查询交易明细返回码 = %1$s,请求失败，返回银行描述 = %2$s,请联系银行.", "GetBankReceiptFileName_3", "ebg-receipt-banks-zsb-opa" ,new Object[0]),
                                code, desc));
            }
            Map<String, Object> rspBody = data.getBody();
            // A body without receiptFileName fails with a NullPointerException here, which the
            // catch below wraps like any other error.
            String receiptFileName = rspBody.get("receiptFileName").toString();
            logger.info("浙商yqwfw_qryReceiptInfo请求-{}-{}-流水号：{}-返回receiptFileName = {}", accNo, transDateStr, serialNo, receiptFileName);
            return receiptFileName;
        } catch (Exception e) {
            logger.error("调用银行SDK失败", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("调用银行SDK失败", "GetBankReceiptFileName_1", "ebg-receipt-banks-zsb-opa" ,new Object[0]), e);
        }
    }



    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        return null;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "yqwfw_qryReceiptInfo";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件查询", "GetBankReceiptFileName_2", "ebg-receipt-banks-zsb-opa" ,new Object[0]);
    }

}
