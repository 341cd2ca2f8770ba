/*
 * Downloads one receipt file from a URL given in the running context parameters and writes the
 * response body to disk. pack only logs the account, date, file name and URL, and returns an empty
 * body. configFactory points the connection at that same URL with fixed headers. recv reads the
 * whole response stream into memory and saves it as savePath/fileName, and parse reports success
 * whatever it receives. All of these read "url", "fileName" or "savePath" from EBContext running
 * params, so those values must be set for the current context; configFactory fails with a
 * NullPointerException when "url" is absent.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt.api;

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
 * Acts as the "download" business step of the receipt framework; the class keeps no state of its
 * own, and each call reads its parameters from the context again.
 */
public class DownloadFileImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadFileImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String url = runningParams.get("url");
        String fileName = runningParams.get("fileName");
        String accNo = bankReceiptRequest.getAccNo();
        String transDateStr = LocalDateUtil.formatDate(bankReceiptRequest.getTransDate());
        logger.info("长安银行回单文件下载-{}-{}-回单文件名：{}-请求地址：{}",accNo,transDateStr,fileName,url);
        // The request body is empty; the connection target comes only from the url given to the
        // factory in configFactory.
        return "";
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest requestData, String rspStr) {
        // rspStr is ignored, so a download counts as successful whenever recv returned without
        // throwing.
        return BankReceiptResponseEB.success();
    }


    @Override
    public String recv(InputStream inputStream) {
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String url = runningParams.get("url");
        String savePath = runningParams.get("savePath");
        String fileName = runningParams.get("fileName");
        try{
            logger.info("长安银行回单文件下载接口响应成功-回单文件名：{}-请求地址：{}",fileName,url);
            // 读取文件内容
            byte[] getData = readInputStream(inputStream);
            // 文件保存位置
            File saveDir = FileCommonUtils.getFileByPath(savePath);
            // Creates savePath and any missing parent directories so the FileOutputStream below
            // can open its file.
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // FileOutputStream opens without append, so an existing file with the same name under
            // saveDir is overwritten.
            File file = FileCommonUtils.getFileByPath(saveDir + File.separator + fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(getData);
            }
            logger.info("长安银行回单文件下载-文件保存成功-回单文件名：{}-请求地址：{}",fileName,url);
        } catch (Exception e){
            logger.error("长安银行回单文件下载-回单文件名：" + fileName + "-请求地址：" + url +"-异常：" , e);
            // Every read or write failure is logged with the file name and URL, then rethrown
            // unchecked so the caller sees the download as failed.
            throw new RuntimeException(e);
        }
        return "";
    }

    /**
     * 读取文件流
     * @param inputStream
     * @return
     */
    private byte[] readInputStream(InputStream inputStream) throws IOException {
        // Reads in 1024-byte chunks until read returns -1 and keeps the whole file in memory; a
        // 2500-byte body arrives as reads of 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int len = 0;
        try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            while((len = inputStream.read(buffer)) != -1) {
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
        return ResManager.loadKDString("电子回单下载","DownloadFileImpl_0","ebg-receipt-banks-cabc-dc");
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        factory.setHttpHeader("Request Method","GET");
        factory.setHttpHeader("accept","*/*");
        factory.setHttpHeader("connection","Keep-Alive");
        factory.setHttpHeader("charset","GBK");
        factory.setHttpHeader("contentType","application/xml");
        factory.setHttpHeader("accept", "*/*");
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String url = runningParams.get("url");
        // The check matches "https" anywhere in the string; otherwise the factory's default
        // protocol is kept, and setIp receives the full URL string.
        if(url.contains("https")){
            factory.setProtocol("https");
        }
        factory.setIp(url);
    }
}
