/*
 * Builds and reads the bank's receipt-list query for one account and one day. pack puts the
 * account and the day's time window in a JSON body, and signs it by AES-encrypting that same data
 * with the configured key. parse checks the response code and turns each listed file into a
 * download entry; when a receipt proxy is configured, it also rewrites the link's host and port.
 * pack, parse and configFactory each load the per-login configuration from the bank login id in
 * the current context, so they must run with that context set.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.hfb.dc.service.receipt.HFBDcCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.security.manage.AESCipherSecurity;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class HFBDcReceiptQueryRequest extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HFBDcReceiptQueryRequest.class);

    /**
     * {
     * "timeStamp" : "时间戳",
     * "sign" : "<sign>",
     * "data" : {
     * "accountNo" : "<accountNo>",         账号
     * "startTime" : "<startTime>",        开始时间，YYYYMMDDhhmmss
     * "endTime" : "<endTime>",          结束时间，YYYYMMDDhhmmss
     * }
     * }
     *
     * @param bankDetailRequest
     * @return
     */
    @Override
    public String pack(BankReceiptRequest bankDetailRequest) {
        String accNo = bankDetailRequest.getAccNo();
        // Only the date part of the transaction date is used, and the query always spans the whole
        // day: a date D becomes startTime D000000 and endTime D235959.
        String transDateStr = bankDetailRequest.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accountNo", accNo);
        jsonObject.put("startTime", transDateStr + "000000");
        jsonObject.put("endTime", transDateStr + "235959");
        // The sign is computed over this exact JSON text, and the same object is placed under data
        // below, so a field added to jsonObject after this line would travel unsigned.
        String singStr = jsonObject.toJSONString();
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        HFBDcCommConfig hfbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(HFBDcCommConfig.class, bankLoginId);
        // The AES key is SIGN_CIPHER from the configuration of the current bank login, so each
        // login signs with its own configured key.
        String encryptAES = security.encryptAES(singStr, hfbDcCommConfig.getSIGN_CIPHER());
        JSONObject body = new JSONObject();
        // timeStamp is epoch milliseconds at packing time and is not part of the signed text.
        body.put("timeStamp", System.currentTimeMillis());
        body.put("sign", encryptAES);
        body.put("data", jsonObject);
        String receiptRequest = body.toJSONString();
        logger.info("恒丰银行——回单下载请求-{}-{}：{}", accNo, transDateStr, receiptRequest);
        return receiptRequest;
    }


    /**
     * {
     * "code": "200",
     * "message": "交易成功",
     * "data": {
     * "fileList": [
     * {
     * "hostSeqNo": "BC4889235464194550290003",
     * "url":"HTTP://203.0.113.71:8088//files/receipt...."
     * <p>
     * },
     * {
     * "hostSeqNo": "BC4889235464194550290235",
     * "url": "HTTP://203.0.113.91:8099//files/receipt..."
     * }
     * ]
     * }
     * }
     *
     * @param responseStr 银行返回报文
     * @return
     */
    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        String accNo = request.getAccNo();
        String transDate = request.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        logger.info("恒丰银行——回单查询响应-{}-{}：{}", accNo, transDate, responseStr);

        JSONObject responseStrJson = JSONObject.parseObject(responseStr);
        String code = responseStrJson.getString("code");
        String message = responseStrJson.getString("message");

        // Any code other than the string 200, including a missing code, ends parsing with a
        // ReceiptException carrying the code and message; no partial list is returned.
        if (!Objects.equals(code, "200")) {
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("接口返回错误-响应码：%1$s-响应内容：%2$s", "HFBDcReceiptQueryRequest_3", "ebg-receipt-banks-hfb-dc", new Object[0]),code, message));
        }

        JSONObject dataJson = responseStrJson.getJSONObject("data");
        JSONArray fileList = dataJson.getJSONArray("fileList");

        logger.info("恒丰银行——回单查询响应-{}-{}-回单数量：{}", accNo, transDate, fileList.size());

        String bankLoginId = EBContext.getContext().getBankLoginID();
        HFBDcCommConfig hfbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(HFBDcCommConfig.class, bankLoginId);
        // A non-empty RECEIPT_PROXY_IP alone turns on link rewriting; RECEIPT_PROXY_PORT is read
        // only inside that branch.
        boolean isOnlyModel = StringUtils.isNotEmpty(hfbDcCommConfig.getRECEIPT_PROXY_IP());  //判断是否为专线模式

        List<DownloadListDetail> details = new ArrayList<>(16);
        for (int i = 0; i < fileList.size(); i++) {
            JSONObject fileInfo = fileList.getJSONObject(i);

            String hostSeqNo = fileInfo.getString("hostSeqNo");
            String url = fileInfo.getString("url");
            // Names follow account_date_hostSeqNo.pdf, so two entries with the same hostSeqNo for
            // one account and day get the same file name.
            String fileName = accNo + "_" + transDate + "_" + hostSeqNo + ".pdf";

            DownloadListDetail downloadListDetail = new DownloadListDetail();
            downloadListDetail.setFileName(fileName);

            /*
             * 专线模式下，将返回的下载链接中的主机IP和端口替换为配置的代理ip/port
             */
            if (isOnlyModel && StringUtils.isNotEmpty(url)) {//专线模式
                String proxyIp = hfbDcCommConfig.getRECEIPT_PROXY_IP();
                String proxyPort = hfbDcCommConfig.getRECEIPT_PROXY_PORT() + "";

                String[] arrays = url.split(":");
                // A link with fewer than two colons, such as one without an explicit port, is left
                // as returned.
                if (arrays.length >= 3) {
                    String ip = arrays[1].replace("//","");
                    String[] ports = arrays[2].split("/");
                    if (ports.length >= 1) {
                        String port = ports[0];
                        // Only the host and port of the authority part are replaced; the path is kept as returned.
                        String urlExp = arrays[0] + ":" + arrays[1] + ":" + port;
                        // Only the scheme and host segment before the old port are rebuilt;
                        // everything after urlExp, the path included, is appended unchanged.
                        url = arrays[0] + ":" + arrays[1].replace(ip, proxyIp) + ":" + proxyPort + url.substring(urlExp.length());
                        logger.info("专线模式转换后的回单文件下载链接：{}", url);
                    }
                }
            }
            // Outside the proxy branch the link is stored exactly as the bank sent it, which is
            // null when the entry has no url.
            downloadListDetail.setFileLink(url);

            details.add(downloadListDetail);
        }
        // An empty fileList still gives a successful response, with an empty list.
        return BankReceiptResponseEB.success(details);
    }


    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单查询", "HFBDcReceiptQueryRequest_1", "ebg-receipt-banks-hfb-dc", new Object[0]);
    }

    /**
     * After the base setup, points the connection at RECEIPT_IP, RECEIPT_PORT and RECEIPT_URI from
     * the current login's configuration and marks the body as JSON.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);

        String bankLoginId = EBContext.getContext().getBankLoginID();
        HFBDcCommConfig hfbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(HFBDcCommConfig.class, bankLoginId);

        factory.setUri(hfbDcCommConfig.getRECEIPT_URI());
        factory.setPort(hfbDcCommConfig.getRECEIPT_PORT() + "");
        factory.setIp(hfbDcCommConfig.getRECEIPT_IP());
        factory.setHttpHeader("content-type", "application/json");
    }

}
