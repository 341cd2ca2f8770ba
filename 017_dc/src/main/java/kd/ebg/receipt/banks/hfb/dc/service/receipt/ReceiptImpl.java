/*
 * Runs the online receipt query for HFB_DC. match decides whether this implementation takes a
 * request, and configFactory points the connection at the per-login address and URI. pack builds
 * the signed JSON request, and parse turns the bank's JSON reply into receipt entries.
 * queryReceipt hands the request to the inherited doBiz. The configuration is looked up on each
 * call from the bank login of the current context. Each receipt uses the bank's host sequence
 * number as both its receipt number and its serial number.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginReceiptProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 恒丰银行电子回单联机查询（报文格式）：用回单查询接口查询账号在起止日期内的回单，每张回单返回主机流水号和下载地址。
 */
public class ReceiptImpl extends AbstractReceiptImpl implements IReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptImpl.class);

    @Override
    public ReceiptResponseEB queryReceipt(ReceiptRequest request) {
        return doBiz(request);
    }

    @Override
    public String pack(ReceiptRequest request) {
        JSONObject data = new JSONObject();
        data.put("accountNo", request.getAccNo());
        // The dates are widened to whole days: 000000 is appended to the start date and 235959 to
        // the end date, so the query covers both days completely.
        data.put("startTime", LocalDateUtil.formatDate(request.getStartDate()) + "000000");
        data.put("endTime", LocalDateUtil.formatDate(request.getEndDate()) + "235959");
        // The signature is the AES encryption, with the configured key, of the exact JSON text of
        // data. A field added to data after this line would not be covered by the signature.
        String sign = SpringContextUtil.getBean(AESCipherSecurity.class).encryptAES(data.toJSONString(), getConfig().getSIGN_CIPHER());
        JSONObject body = new JSONObject();
        // Milliseconds since the epoch, taken at the moment the request is packed.
        body.put("timeStamp", System.currentTimeMillis());
        body.put("sign", sign);
        body.put("data", data);
        String requestStr = body.toJSONString();
        logger.info("恒丰银行——电子回单查询请求-{}：{}", request.getAccNo(), requestStr);
        return requestStr;
    }

    @Override
    public ReceiptResponseEB parse(ReceiptRequest request, String responseStr) {
        logger.info("恒丰银行——电子回单查询响应-{}：{}", request.getAccNo(), responseStr);
        JSONObject response = JSONObject.parseObject(responseStr);
        String code = response.getString("code");
        // Any code other than the string 200, including a missing code, ends the query with an
        // exception that carries the code and the bank's message.
        if (!Objects.equals(code, "200")) {
            throw new ReceiptException(String.format(ResManager.loadKDString("接口返回错误-响应码：%1$s-响应内容：%2$s",
                    "ReceiptImpl_0", "ebg-receipt-banks-hfb-dc", new Object[0]), code, response.getString("message")));
        }
        // 起止日期为同一天时回单的交易日期即该日，否则银行不返回交易日期
        String transDate = Objects.equals(request.getStartDate(), request.getEndDate()) ? LocalDateUtil.formatDate(request.getStartDate()) : "";
        JSONArray fileList = response.getJSONObject("data").getJSONArray("fileList");
        List<ReceiptInfo> receiptInfos = new ArrayList<>(16);
        for (int i = 0; i < fileList.size(); i++) {
            JSONObject file = fileList.getJSONObject(i);
            ReceiptInfo info = new ReceiptInfo();
            // Every entry gets file flag 0 and keeps the raw file object as JSON, so later steps
            // can read the bank's fields from it.
            info.setFileFlag("0");
            info.setAccNo(request.getAccNo());
            info.setTransDate(transDate);
            info.setReceiptNo(file.getString("hostSeqNo"));
            info.setTranSerialNo(file.getString("hostSeqNo"));
            info.setJson(file.toJSONString());
            receiptInfos.add(info);
        }
        ReceiptResponseEB responseEB = new ReceiptResponseEB();
        // The bank returns the whole result in one reply, so the response is always marked
        // complete (1) and no paging is done.
        responseEB.setCompleteFlag(1);
        responseEB.setReceiptInfos(receiptInfos);
        return responseEB;
    }

    @Override
    public boolean match(ReceiptRequest request) {
        // Requests in file receipt format, and requests without a header, are never taken here.
        if (RequestContextUtils.receiptFormatIsFile() || request.getHeader() == null) {
            return false;
        }
        BankLoginReceiptProperties properties = EBConfigBuilder.getInstance().buildConfig(BankLoginReceiptProperties.class,
                request.getHeader().getBankLoginID());
        // 未开启异步下载时联机查询；开启异步下载时只响应系统调用
        if (Objects.equals(properties.getIsNSyncDownloadReceipt(), "off")) {
            return true;
        }
        // With asynchronous download on, only requests whose client name is SYSTEM_RECEIPT_API
        // match. Any switch value other than off, including null, reaches this line.
        return Objects.equals(request.getHeader().getClientName(), "SYSTEM_RECEIPT_API");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The inherited defaults are applied first, then the URI, port and address are overridden
        // from the per-login configuration and the JSON content type is added.
        super.configFactory(factory);
        HFBDcCommConfig config = getConfig();
        factory.setUri(config.getRECEIPT_URI());
        // The port is held as an int and passed on as its decimal text.
        factory.setPort(config.getRECEIPT_PORT() + "");
        factory.setIp(config.getRECEIPT_IP());
        factory.setHttpHeader("content-type", "application/json");
    }

    private HFBDcCommConfig getConfig() {
        // Built on each call from the bank login id in the current EBContext, so pack and
        // configFactory need a context where that id is set.
        return EBConfigBuilder.getInstance().buildConfig(HFBDcCommConfig.class, EBContext.getContext().getBankLoginID());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("恒丰银行电子回单", "ReceiptImpl_1", "ebg-receipt-banks-hfb-dc", new Object[0]);
    }
}
