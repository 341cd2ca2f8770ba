/*
 * Builds a request packet that asks the bank front proxy for one day's electronic receipts of an
 * account, then reads the bank's acknowledgement and paces the caller by sleeping. pack takes the
 * account, the date and the code, rrcflg and clientId params and turns them into a GBK XML packet.
 * parse passes the reply to parseResponse, which gets the return code from parseRes and sleeps for
 * a time that depends on that code. sendRequestTime and retryCount are instance fields, so the
 * back-off carries over between calls on the same object.
 */
package kd.ebg.receipt.banks.cmb.dc.service.receipt.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.springframework.util.StringUtils;

/**
 *  获取银行电子回单
 */
public class BankReceiptImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptImpl.class);
    /**
     * Current pause in milliseconds after an accepted or timed-out request. parseRes sets it back
     * to 10000 on a full success and doubles it on each -5 reply.
     */
    private int sendRequestTime = 10000;
    private final String SUCCESS = "0";//返回：  提交成功
    private final String NOTSEND = "-1";//返回：提交主机失败
    private final String TIMEOUT = "-5";//返回：提交请求超时

    /**
     * Counts consecutive -5 replies. parseResponse clears it on any other code, and clears it
     * together with the interval once it passes 3.
     */
    private int retryCount = 0;


    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();//账号
        String transDate = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate());//交易日期
        // The params map must hold code, rrcflg and clientId as Strings; a value of another type
        // fails the cast.
        Map<String, Object> paramMap = bankReceiptRequest.getParamsMap();

        String code = (String) paramMap.get("code");
        String rrcflg = (String) paramMap.get("rrcflg");
        String clientId = (String) paramMap.get("clientId");

        //电子回单下载请求报文
        String requestStr = this.getDownLoadRequest(accNo, transDate, code, rrcflg, clientId);
        logger.info("回单下载-请求报文：\n" + requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String bankResponse) {
        // The bank's return code is not handed back to the caller. It only decides how long this
        // call sleeps before returning success.
        Map<String, Object> paramMap = bankReceiptRequest.getParamsMap();
        String code = (String) paramMap.get("code");   //CMC_DC 回单类型
        logger.info("CMC_DC-回单下载-code:" + code + "-响应报文：\n" + bankResponse);
        this.parseResponse(bankResponse, code);
        return BankReceiptResponseEB.success();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CMD_DC_FRONT_PROXY_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("招行前置机请求", "BankReceiptImpl_0", "ebg-receipt-banks-cmb-dc", new Object[0]);

    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // The request body is an XML packet, so the connection header declares it as
        // application/xml.
        connectionFactory.setHttpHeader("Content-Type","application/xml");
    }

    /**
     * 生成请求报文
     */
    private String getDownLoadRequest(String accNo, String transDate, String code, String rrcflg, String clientId) {
        String FUNNAM = "SDKCSFDFBRTIMG";//功能号
        String DATTYP = "2";//请求数据报文类型       1 文本交易请求报文   2 电子回单请求报文
        String LGNNAM = clientId;//登录用户编号
        String EACNBR = accNo;//企业账号
        // BEGDAT and ENDDAT both take the same transaction date, so each request covers exactly
        // one day.
        String BEGDAT = transDate;//交易日期
        String ENDDAT = transDate;//交易日期
        String RRCCOD = code;//电子回单类型

        // INFO carries the function number, data type 2 and login user. CSRRCFDFY0 carries the
        // account, the date range, rrcflg and the receipt code.
        Element root = JDomExtUtils.createRoot("CMBSDKPGK");
        Element send = JDomUtils.addChild(root, "INFO");
        JDomUtils.addChild(send, "FUNNAM", FUNNAM);
        JDomUtils.addChild(send, "DATTYP", DATTYP);
        JDomUtils.addChild(send, "LGNNAM", LGNNAM);
        Element head = JDomUtils.addChild(root, "CSRRCFDFY0");
        JDomUtils.addChild(head, "EACNBR", EACNBR);
        JDomUtils.addChild(head, "BEGDAT", BEGDAT);
        JDomUtils.addChild(head, "ENDDAT", ENDDAT);
        JDomUtils.addChild(head, "RRCFLG", rrcflg);
        JDomUtils.addChild(head, "RRCCOD", RRCCOD);
        Document doc = new Document(root);
        // The packet is serialized as GBK, which matches the str2DocGBK call used to read the
        // reply.
        return JDomExtUtils.doc2StrGBK(doc);//报文
    }

    /**
     * 解析从前置机返回的响应报文，并按返回码等待
     */
    private void parseResponse(String response, String code) {
        String rtncod = this.parseRes(response);//返回0得，说明接收 返回-5 ，说明拒绝
        switch (rtncod) {
            case SUCCESS:
                retryCount = 0;
                // Accepted: wait the current interval, which parseRes has just set back to 10000
                // when the reply echoed the expected fields.
                wait(sendRequestTime);
                break;
            case NOTSEND:
                logger.error("提交主机失败，请联系银行人员，确认当前账号是否已开通电子回单业务(回单类型：" + code + ")。");
                retryCount = 0;
                // Host rejected: pause for only one second before returning.
                wait(1 * 1000);
                break;
            case TIMEOUT:
                // parseRes has already doubled the interval before this check. Trace from 10000:
                // timeouts 1 to 4 wait 20s, 40s, 80s and 160s. On timeout 5 the interval is
                // doubled to 320000, but retryCount 4 > 3 resets it to 10000, so the wait is 10s.
                if (retryCount > 3)//多次超时后恢复为10秒间隔并重新计数
                {
                    sendRequestTime = 10000;
                    retryCount = 0;
                } else {
                    retryCount++;
                }
                wait(sendRequestTime);
                break;
            // Any other code, including -3 from a parse failure, returns at once without sleeping.
            default:
                retryCount = 0;
                break;
        }
    }

    private String parseRes(String response) {
        String errorMsg = "";
        String result = "";
        try {
            //返回数据报文结构
            Document document = JDomExtUtils.str2DocGBK(response);
            Element root = document.getRootElement();
            Element info = root.getChild("INFO");
            String FUNNAM = JDomUtils.getUnNullChildElement(info, "FUNNAM").getTextTrim();
            String DATTYP = JDomUtils.getUnNullChildElement(info, "DATTYP").getTextTrim();
            String RETCOD = JDomUtils.getUnNullChildElement(info, "RETCOD").getTextTrim();
            String ERRMSG = JDomUtils.getUnNullChildElement(info, "ERRMSG").getTextTrim();
            result = RETCOD;//返回码
            // Only a 0 reply that also echoes DATTYP 2 and this function number restores the 10
            // second interval. A 0 reply with other fields still returns 0 but keeps the current
            // interval.
            if (SUCCESS.equalsIgnoreCase(RETCOD)//（返回码0，DATTYP=2，FUNNAM=SDKCSFDFBRTIMG）恢复10秒请求间隔
                    && "2".equalsIgnoreCase(DATTYP)
                    && "SDKCSFDFBRTIMG".equalsIgnoreCase(FUNNAM)) {
                sendRequestTime = 10000;
            } else if (TIMEOUT.equalsIgnoreCase(RETCOD))//-5	提交请求超时   降低发送请求的频率
            {
                logger.info("电子回单下载请求发送过于频繁，将降低请求的发送频率。");
                sendRequestTime = sendRequestTime * 2;
            } else {
                logger.info("电子回单下载失败，返回码 = " + RETCOD);
                if (StringUtils.isEmpty(errorMsg)) {
                    errorMsg = String.format(ResManager.loadKDString("调用回单查询接口接收到银行返回错误报文，银行返回码[%1$s]:%2$s", "BankReceiptImpl_5", "ebg-receipt-banks-cmb-dc", new Object[]{RETCOD, ERRMSG}));

                } else if (!errorMsg.contains("&")) {
                    errorMsg += String.format(ResManager.loadKDString("& 调用回单查询接口接收到银行返回错误报文，银行返回码[%1$s]:%2$s", "BankReceiptImpl_6", "ebg-receipt-banks-cmb-dc", new Object[0]), RETCOD, ERRMSG);
                }
            }
        } catch (Exception e) {
            // -3 matches no case in parseResponse, so a reply that cannot be parsed causes no
            // pause.
            result = "-3";//自定义返回码：报文解析异常
            logger.error("数据报文解析失败：" + e.getMessage());
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = String.format(ResManager.loadKDString("数据报文解析失败：%s", "BankReceiptImpl_7", "ebg-receipt-banks-cmb-dc", new Object[0]), e.getMessage());
            } else if (!errorMsg.contains("&")) {
                errorMsg += String.format(ResManager.loadKDString("& 数据报文解析失败：%s", "BankReceiptImpl_8", "ebg-receipt-banks-cmb-dc", new Object[0]), e.getMessage());
            }
        }
        if (errorMsg.contains("&")) {
            throw new ReceiptException(errorMsg);
        }
        return result;
    }

    /**
     * 延迟
     */
    private void wait(int time) {
        try {
            // An interrupt ends the pause early and is only logged.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
        }
    }
}
