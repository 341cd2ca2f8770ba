/*
 * Builds the XML request that asks the bank to generate an electronic receipt file for one account
 * and transaction date, then reads the bank's XML reply and returns the file path it reports. pack
 * writes ROOT/opReq/ReqParam with the operation code, user ID, a generated package ID, account,
 * date and the receipt file path from the login's configuration. parse reads opRep/opResult,
 * branches on retCode and checks that the echoed account matches the request. configFactory sets
 * the endpoint URI and XML content type, and logs the URI with the password masked.
 */
package kd.ebg.receipt.banks.zrc.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zrc.dc.service.receipt.ZRCDCCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

import org.jdom.Element;

public class ReceiptCreateImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptCreateImpl.class);
    /**
     * Used both to serialize the request in pack and to parse the reply in parse, and matches the
     * UTF-8 charset declared in configFactory's content-type header.
     */
    private static String encoding = "UTF-8";

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);

        String bankLoginId = EBContext.getContext().getBankLoginID();
        // Configuration is looked up by the current bank login ID, so each login can send its own
        // receipt file path as FilePath.
        ZRCDCCommConfig zrcdcCommConfig = EBConfigBuilder.getInstance().buildConfig(ZRCDCCommConfig.class, bankLoginId);

        //请求报文
        Element root = new Element("ROOT");
        Element opReq = JDomUtils.addChild(root, "opReq");
        JDomUtils.addChild(opReq, "opName", getBizCode());
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "userID", RequestContextUtils.getBankParameterValue("userid"));
        // A new sequence value is generated on every pack call, so no two requests built here
        // reuse the same PackageID.
        JDomUtils.addChild(ReqParam, "PackageID", Sequence.gen14Sequence());
        JDomUtils.addChild(ReqParam, "Account_num", accNo);
        JDomUtils.addChild(ReqParam, "QueryDate", transDateStr);
        JDomUtils.addChild(ReqParam, "FilePath", zrcdcCommConfig.getReceiptFilePath());
        String RspMsg = JDomUtils.root2String(root, encoding);

        //日志输出
        logger.info("张家港农商行银行-回单生成-接口：{}-{}-{}-请求参数：{}", getBizCode(), accNo, transDateStr, RspMsg);
        return RspMsg;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String rspStr) {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);

        //日志输出
        logger.info("张家港农商行银行-回单生成-接口：{}-{}-{}-响应参数：{}", getBizCode(), accNo, transDateStr, rspStr);

        // Uses the same encoding as pack, so the reply must be decodable as UTF-8.
        Element root = JDomUtils.string2Root(rspStr, encoding);
        Element opRep = JDomUtils.getUnNullChildElement(root, "opRep");
        Element opResult = JDomUtils.getUnNullChildElement(opRep, "opResult");

        String retCode = opResult.getChildText("retCode");
        String errMsg = opResult.getChildText("errMsg");

        // Code "1" is a failure that carries the bank's errMsg, and "0" is success. Any other
        // value, including a missing retCode (null), goes to the final branch, which reports the
        // code itself.
        if ("1".equals(retCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("回单接口：BSElecReceiptListCreate-调用回单生成失败，返回码为1，%s", "ReceiptCreateImpl_5", "ebg-receipt-banks-zrc-dc", new Object[0]), errMsg));
        } else if (retCode != null && "0".equals(retCode)) {
            String account_num = JDomUtils.getUnNullChildText(opResult, "Account_num");
            // 校验响应中必须含有查询日期
            JDomUtils.getUnNullChildText(opResult, "QueryDate");
            String FilePath = JDomUtils.getUnNullChildText(opResult, "FilePath");

            // Even with retCode 0, a reply whose Account_num differs from the requested account is
            // rejected, e.g. request "A1" and reply "A2" throws.
            if (!Objects.equals(accNo, account_num)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("BSElecReceiptListCreate接口返回的账号跟请求账号不一致", "ReceiptCreateImpl_3", "ebg-receipt-banks-zrc-dc", new Object[0]));
            }

            // Returns the path taken from the bank's reply, not the configured path sent in the
            // request.
            return BankReceiptResponseEB.success(FilePath);
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("回单接口：BSElecReceiptListCreate-调用回单生成失败，返回码为%s", "ReceiptCreateImpl_6", "ebg-receipt-banks-zrc-dc", new Object[0]), retCode));
        }

    }

    @Override
    // 代理开发人员姓名
    public String getDeveloper() {
        return "DEV";
    }

    @Override
    // 接口编码
    public String getBizCode() {
        return "BSElecReceiptListCreate";
    }

    @Override
    // 接口名称
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单生成请求", "ReceiptCreateImpl_4", "ebg-receipt-banks-zrc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        StringBuilder uri = new StringBuilder();
        uri.append("/eweb/eweb-query.").append(getBizCode()).append(".do?");
        // The user password sits in the query string, which is why a masked copy is built for
        // logging below.
        uri.append("userPassword=").append(RequestContextUtils.getParameter().getBankParameter("user_password")).append("&SIGDATA=1");
        factory.setUri(uri.toString());
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        // The parent's configuration runs only after this class has set the URI and header.
        super.configFactory(factory);
        // Same shape as the real URI but with the password replaced, so it never reaches the log.
        String logUri = "/eweb/eweb-query." + getBizCode() + ".do?userPassword=******&SIGDATA=1";
        logger.info("接口名：{} uri:{}", getBizCode(), logUri);
    }

}
