/*
 * Sends one bank request, biz code CL0147, for a single receipt list entry and returns the
 * file-name value read from the reply. The static queryReceiptFileName builds a request from the
 * account, the date and the entry JSON as the request string, then runs doBiz and casts the
 * response data to String. pack turns the request into the outgoing message with RequestPacker.
 * parse turns the reply text into that string with ResponseParser.
 */
package kd.ebg.receipt.banks.crcb.dc.service.receipt.api;

import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.crcb.dc.service.helper.RequestPacker;
import kd.ebg.receipt.banks.crcb.dc.service.helper.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;

/**
 * 查询获取回单文件名称
 */
public class BankQueryReceiptFileNameImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String jsonStr= bankReceiptRequest.getRequestStr();
        // The list entry JSON is handed to the packer as it is, so the packer decides which of its
        // fields the bank needs.
        return RequestPacker.packReceiptCreateMessage(accNo, transDate,jsonStr);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        // The parsed value becomes the response data; queryReceiptFileName casts it to String, so
        // it must be a String or null.
        String fileName=ResponseParser.parserReceiptFileMessage(responseStr);
        return BankReceiptResponseEB.success(fileName);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "CL0147";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单生成请求", "BankQueryReceiptFileNameImpl_0", "ebg-receipt-banks-crcb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The XML content type header is set after the base configuration has run.
        factory.setHttpHeader("Content-Type","text/xml;charset=UTF-8");
    }
    /**
     * 查询回单文件名称
     *
     * @return 回单文件名称信息
     */
    public static String queryReceiptFileName(String accNo,LocalDate transDate,String jsonStr) {
        // A new instance is made for each call, so no state is carried from one list entry to the
        // next.
        BankQueryReceiptFileNameImpl bankQueryReceiptList = new BankQueryReceiptFileNameImpl();
        BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr(jsonStr).build();
        BankReceiptResponseEB response = bankQueryReceiptList.doBiz(bankReceiptRequest);
        return (String) response.getData();
    }
}
