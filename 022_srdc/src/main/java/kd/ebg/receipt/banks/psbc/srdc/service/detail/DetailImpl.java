/*
 * Queries one account's bank transaction details for a date range under business code "1026" and
 * turns each returned record into a DetailInfo. processDetail resets the inherited page state and
 * keeps calling the inherited doBiz until the last-page flag is set. pack writes the current page
 * number into each request, and parse reads NextPage from the reply to advance the page or end the
 * loop. The bank parameter "exchangeProtocol" is read in pack, parseRecvMsg and configFactory, and
 * when it equals "http" the message is sent unwrapped, received unstripped and given an XML
 * content type.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.detail;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.psbc.srdc.service.util.DomHelper;
import kd.ebg.receipt.banks.psbc.srdc.service.util.Packer;
import kd.ebg.receipt.banks.psbc.srdc.service.util.Parser;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom.Element;

/**
 * Paging state is kept through the inherited currentPage and lastPage accessors, so it lives on
 * the instance between calls and must be reset before each query.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail{
    private static EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // The response carries the records of every page, merged in the order the pages were
        // received.
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    /**
     * 处理交易明细，逐页查询直到最后一页
     */
    private List<DetailInfo> processDetail(BankDetailRequest request) {
        // The list starts small and grows as each page's records are appended.
        List<DetailInfo> detailInfos = new ArrayList<DetailInfo>(1);
        //默认从第0页开始查询交易明细
        this.setCurrentPage("0");
        //是否最后一页的标记位置
        this.setLastPage(false);
        // There is no page limit, so the loop stops only when lastPage turns true; in this class
        // parse sets it on code 012717 or on an empty or "-1" NextPage.
        while (!this.isLastPage()) {
            EBBankDetailResponse response = doBiz(request);
            // A null response or null detail list adds nothing, but the loop still runs again.
            if (Objects.nonNull(response) && Objects.nonNull(response.getDetails())) {
                detailInfos.addAll(response.getDetails());
            }
        }
        return detailInfos;
    }

    public String pack(BankDetailRequest request) {
        // The root carries the same code "1026" that getBizCode returns.
        Element root = Packer.createReqRootElement("1026");
        Element Param = JDomUtils.addChild(root,"Param");

        JDomUtils.addChild(Param, "Query_Account",request.getAcnt().getAccNo());  //查询账号
        // Both dates are written as eight digits: year, then month, then day.
        JDomUtils.addChild(Param,"Begin_Date",  request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));   //交易开始日期
        JDomUtils.addChild(Param,"End_Date", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));   //交易结束日期
        // The first request sends "0"; later requests send whatever NextPage value parse stored.
        JDomUtils.addChild(Param, "PageNo", this.getCurrentPage());   //页码
        // Each page asks for at most 30 records.
        JDomUtils.addChild(Param,"PageNum", "30");  //每页记录数
        JDomUtils.addChild(Param,"Return_Flag", "0");  //返回业务要素
        JDomUtils.addChild(Param,"Reserved1", "");     //预留域
        JDomUtils.addChild(Param,"Reserved2", "");     //预留域
        JDomUtils.addChild(Param,"Reserved3", "");     //预留域
        JDomUtils.addChild(Param,"Reserved4", "");     //预留域

        // The context charset is used both to write this XML and to read the reply in parse.
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root,encoding);

        //判断协议
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        //http协议直接发送报文
        if("http".equals(protocol)){
            log.info("邮储银行新版本-1026接口请求报文-{}-{}：{}", new Object[]{request.getAcnt().getAccNo(), request.getStartDate(), xmlStr});
            return xmlStr ;
        }
        //其他协议包装为通用报文
        String requestStr = Packer.createCommonMsg(xmlStr);
        log.info("邮储银行新版本-1026接口请求报文-{}-{}：{}",new  Object[]{request.getAcnt().getAccNo(), request.getStartDate(),requestStr});
        return requestStr;
    }

    @Override
    public String recv(InputStream inputStream) {
        return parseRecvMsg(super.recv(inputStream));
    }

    //非http协议时需要截取掉前10位
    public static String parseRecvMsg(String input) {
        if(!StringUtils.isEmpty(input)){
            String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
            if("http".equals(protocol)){
                return input;
            }else {
                return input.substring(10);
            }
        }
        return "";
    }

    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        log.info("邮储银行新版本-1026接口响应报文-{}-{}：{}", new Object[]{request.getAcnt().getAccNo(), request.getStartDate(),responseStr});
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        Element root = null;
        // A parse error is logged and not rethrown, so root stays null and is passed to
        // Parser.checkResponse as it is.
        try{
            root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        } catch (Exception e) {
            log.error("邮储银行新版本-1026接口响应报文解析异常：", e);
            log.info("邮储银行新版本-1026接口响应报文解析异常：", e.getMessage());
        }
        log.info("邮储银行新版本-1026接口响应报文解析成功-{}-{}", new Object[]{request.getAcnt().getAccNo(), request.getStartDate()});
        BankResponse bankResponse = Parser.checkResponse(root, ResManager.loadKDString("定日期交指易明细查询", "DetailImpl_0", "ebg-receipt-banks-psbc-srdc"));
        // Code 012717 is handled as "no data": paging ends, the page number is cleared and an
        // empty list is returned.
        if("012717".equals(bankResponse.getResponseCode())) {
            this.setLastPage(true);
            detailResponse.setDetails(new ArrayList<DetailInfo>());
            this.setCurrentPage("");
            return detailResponse;
        }
        // Any code other than 012717 and 000000 throws, and the code and message are joined with a
        // space in the error text.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("查询账户账号(%s)交易明细失败。","DetailImpl_17","ebg-receipt-banks-psbc-srdc"), request.getAcnt().getAccNo())
                    + String.format(ResManager.loadKDString("银行返回未知的交易状态[%s]，请咨询银行。","DetailImpl_18","ebg-receipt-banks-psbc-srdc"),
                       EBGStringUtils.catWithSpace(bankResponse.getResponseCode(), bankResponse.getResponseMessage())));
        }

        Element Param = DomHelper.getChildElementNotNull(root,"Param");
        String nextPage = Param.getChildText("NextPage");

        // 下一页编号为空或者-1时为最后一页
        if (EBGStringUtils.isEmpty(nextPage)|| "-1".equals(nextPage)) {
            this.setLastPage(true);
        } else {
            this.setCurrentPage(nextPage);
        }

        List<Element> RecordSet = Param.getChildren("RecordSet");
        // With no records the page number is cleared but lastPage keeps what was just decided, so
        // a non-empty NextPage leads to one more request with an empty PageNo.
        if (RecordSet.size() == 0) {
            detailResponse.setDetails(new ArrayList<DetailInfo>());
            this.setCurrentPage("");
            return detailResponse;
        }

        List<DetailInfo> totalList = new ArrayList<DetailInfo>(16);

        for (int i = 0; i < RecordSet.size(); i++) {
            Element record = RecordSet.get(i);
            // Query_Account, Account, Bank_Serial, Trans_Date, Trans_Time and Amount are read as
            // required, while Name, Bank and Reserved2 default to blank.
            String Cust_Acct = DomHelper.getChildTextNotNull(record, "Query_Account", ResManager.loadKDString("交易账号", "DetailImpl_5","ebg-receipt-banks-psbc-srdc"));
            String tempCust_Acct = Cust_Acct;
            //银行返回的账号比请求账号多5位时，去掉末尾5位后再比较
            if(Cust_Acct.length()!=request.getAcnt().getAccNo().length() && (request.getAcnt().getAccNo().length()+5)==Cust_Acct.length()){
                tempCust_Acct = Cust_Acct.substring(0,Cust_Acct.length()-5);
            }

            // One mismatching record aborts the whole query, and records from earlier pages are
            // lost with it.
            if (!tempCust_Acct.equals(request.getAcnt().getAccNo())) {
                EBServiceException exception = EBExceiptionUtil
                        .serviceException(String.format(ResManager.loadKDString("银行返回账号(%1$s)和请求账号(%2$s)不符。","DetailImpl_19","ebg-receipt-banks-psbc-srdc"), Cust_Acct, request.getAcnt().getAccNo()));
                log.info("", exception);
                throw exception;
            }
            String Name = DomHelper.getChildTextNullAsBlank(record, "Name");
            String Account = DomHelper.getChildTextNotNull(record, "Account",ResManager.loadKDString("对方账号", "DetailImpl_9","ebg-receipt-banks-psbc-srdc"));
            String Bank = DomHelper.getChildTextNullAsBlank(record, "Bank");
            String Bank_Serial = DomHelper.getChildTextNotNull(record, "Bank_Serial",ResManager.loadKDString("银行流水号", "DetailImpl_10","ebg-receipt-banks-psbc-srdc"));
            String Trans_Date = DomHelper.getChildTextNotNull(record, "Trans_Date", ResManager.loadKDString("转账日期", "DetailImpl_11","ebg-receipt-banks-psbc-srdc"));
            String Trans_Time = DomHelper.getChildTextNotNull(record, "Trans_Time", ResManager.loadKDString("转账时间", "DetailImpl_12","ebg-receipt-banks-psbc-srdc"));
            String reserved2 = DomHelper.getChildTextNullAsBlank(record, "Reserved2");
            String Amount= DomHelper.getChildTextNotNull(record, "Amount",ResManager.loadKDString("发生金额", "DetailImpl_13","ebg-receipt-banks-psbc-srdc"));

            DetailInfo detail = new DetailInfo();
            // The account number and name come from the request, so the stored number has no
            // 5-character suffix even when the bank sent one.
            detail.setAccNo(request.getAcnt().getAccNo());
            detail.setAccName(request.getAcnt().getAccName());
            detail.setOppAccNo(Account);
            detail.setOppAccName(Name);
            detail.setOppBankName(Bank);

            try {
                if (EBGStringUtils.isEmpty(Trans_Date)) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回‘转账日期’为空,无法确定交易日期.", "DetailImpl_14","ebg-receipt-banks-psbc-srdc"));
                }
                if (EBGStringUtils.isEmpty(Trans_Time)) {
                    // With no time, midnight is used by appending "000000" to the date.
                    detail.setTransDate(LocalDate.parse(Trans_Date, DateTimeFormatter.ofPattern("yyyyMMdd")));
                    detail.setTransTime(LocalDateTime.parse(Trans_Date + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                } else {
                    detail.setTransDate(LocalDate.parse(Trans_Date, DateTimeFormatter.ofPattern("yyyyMMdd")));
                    // The time must be six digits, HHmmss, because it is joined to the date and
                    // parsed as yyyyMMddHHmmss.
                    detail.setTransTime(LocalDateTime.parse(Trans_Date + Trans_Time,  DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                }
            } catch (Exception e) {
                // This also wraps the empty-date exception thrown above, so every date or time
                // failure reaches the caller with this message.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易时间转换异常:%s", "DetailImpl_20","ebg-receipt-banks-psbc-srdc"), e.getMessage()), e);
            }
            // The bank serial becomes the receipt number, Reserved2 becomes the explanation, and
            // the Amount text goes into uniqueSeq.
            detail.setReceiptNo(Bank_Serial);
            detail.setExplanation(reserved2);
            detail.setUniqueSeq(Amount);
            totalList.add(detail);
        }
        detailResponse.setDetails(totalList);
        return detailResponse;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "1026";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("指定日期交易明细查询", "DetailImpl_16","ebg-receipt-banks-psbc-srdc");
    }

    @Override
    public void configFactory(ConnectionFactory factory){
        // Base configuration is applied first, so the protocol-specific URI and header below take
        // effect after it.
        super.configFactory(factory);
        //判断协议
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        if ("http".equals(protocol)) {
            // Over http the URI comes from the "exchangeUri" bank parameter, and the content type
            // declares XML in GBK.
            String requesturl = RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            log.info("邮储银行新版本-1026接口-URI:{}", requesturl);
            factory.setHttpHeader("content-type", "application/xml;charset=GBK");
        } else {
            // Other protocols keep the URI the base class set and only get a text/xml content
            // type.
            factory.setHttpHeader("Content-Type", "text/xml");
        }
    }
}
