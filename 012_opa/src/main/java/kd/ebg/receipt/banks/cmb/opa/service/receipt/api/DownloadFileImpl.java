/*
 * Downloads one receipt file from a url and stores it on disk. Every step is driven by the url,
 * fileName and savePath entries of the EBContext running parameters, which must be set before any
 * of these methods runs. configFactory points the connection at the url and adds request headers.
 * pack only serializes fileName and url into a small JSON string. recv reads the whole response
 * body into memory and writes it to savePath/fileName. parse does no work and always reports
 * success, so a failed download shows up only as the exception thrown from recv.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.api;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * 招商银行无前置机版-下载电子回单文件
 */
public class DownloadFileImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadFileImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // pack builds no bank message; it only returns the url and file name as JSON text.
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String url = runningParams.get("url");
        String fileName = runningParams.get("fileName");
        String accNo = bankReceiptRequest.getAccNo();
        String transDateStr = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate());
        logger.info("招行无前置机回单文件下载-{}-{}-回单文件名：{}-请求地址：{}",accNo,transDateStr,fileName,url);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileName", fileName);
        jsonObject.put("url", url);
        String signMsg = jsonObject.toJSONString();
        return signMsg;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String rspStr) {
        // The response string is ignored; the saving happens in recv, which throws on failure.
        return BankReceiptResponseEB.success();
    }

    @Override
    public String recv(InputStream inputStream) {
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String url = runningParams.get("url");
        String savePath = runningParams.get("savePath");
        String fileName = runningParams.get("fileName");
        try {
            logger.info("招行无前置机回单文件下载接口响应成功-回单文件名：{}-请求地址：{}", fileName, url);
            // The whole file is buffered in memory before anything is written to disk.
            byte[] getData = readInputStream(inputStream);

            //文件保存位置
            File saveDir = FileCommonUtils.getFileByPath(savePath);
            // The target directory, with any missing parents, is created on first use.
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // The path is savePath joined to fileName with the platform separator. An existing
            // file with that name is overwritten when the stream opens below.
            File file = FileCommonUtils.getFileByPath(saveDir + File.separator + fileName);

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(getData);
            }
            logger.info("招行无前置机回单文件下载-文件保存成功-回单文件名：{}-请求地址：{}", fileName, url);
        } catch (Exception e) {
            logger.error("招行无前置机回单文件下载-回单文件名："+fileName+"-请求地址："+url+"-异常：", e);
            throw new RuntimeException(e);
        }
        // On success the content is already on disk, so only an empty string is returned.
        return "";
    }

    /**
     * Copies the stream in chunks of at most 1024 bytes until read returns -1. A 2500-byte body
     * takes at least three reads, for example 1024, 1024 and 452 bytes. The input stream itself is
     * not closed here.
     */
    private byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }

    @Override
    public String getDeveloper() {
        return "LW";
    }

    @Override
    public String getBizCode() {
        return "download";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电子回单下载", "DownloadFileImpl_0", "ebg-receipt-banks-cmb-opa", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        connectionFactory.setHttpHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        // These headers are set after the base configuration has been applied.
        connectionFactory.setHttpHeader("Request Method", "GET");
        connectionFactory.setHttpHeader("accept", "*/*");
        connectionFactory.setHttpHeader("connection", "Keep-Alive");
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String url = runningParams.get("url");
        // Any url that lacks the text https switches the protocol to http. Otherwise the protocol
        // left by the base configuration is kept.
        if (!url.contains("https")){
                connectionFactory.setProtocol("http");
            }
        // The full url, not just a host, is passed as the IP.
        connectionFactory.setIp(url);
    }
}
