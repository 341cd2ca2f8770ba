/*
 * Downloads one receipt file from the ZSB_OPA bank through its SDK and stores it in the backup
 * folder for the account and trade date. doBiz reads the bank file id and the local file name from
 * the request's parameter map. process then initializes the SDK, sends the download with a fresh
 * trace number, checks the result code and writes the returned bytes. A non-success code throws,
 * while a failed write returns a fail response.
 */
package kd.ebg.receipt.banks.zsb.opa.service.receipt.api;

import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.inf.DownloadFileIn;
import com.czb.sap.sdk.inf.DownloadFileOut;

import java.io.File;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.opa.utils.SdkInit;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * @description 回单文件下载
 */
public class DownloadBankReceiptFile extends AbstractBankReceiptImpl implements IBankReceipt {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadBankReceiptFile.class);

    @Override
    public BankReceiptResponseEB doBiz(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());
        // Both keys, receiptFileName and fileName, must be present as strings;
        // BankReceiptDownloadImpl fills them from the file list entry.
        Map<String, Object> paramMap = request.getParamsMap();
        String receiptFileName = (String) paramMap.get("receiptFileName");
        String fileName = (String) paramMap.get("fileName");
        return process(accNo, transDateStr, receiptFileName, fileName);
    }

    private BankReceiptResponseEB process(String accNo, String transDateStr, String receiptFileName, String fileName) {
        // The SDK is initialized on every call, before ServiceBean is used.
        SdkInit.init();
        // Each download request gets its own trace number from Sequence.
        String traceNo = Sequence.genSequence();

        //设置要下载的文件ID
        DownloadFileIn fileIn = new DownloadFileIn();
        fileIn.setTraceno(traceNo);
        fileIn.setFileid(receiptFileName);
        //调用API
        DownloadFileOut fdout = ServiceBean.getService().downloadFile(fileIn);
        fdout.getOrgmsgid();
        String fdcode = fdout.getResultcode();//响应码
        String fddesc = fdout.getResultdesc();//响应描述信息
        // Only the code 000000 counts as success; any other code stops here with the bank's code
        // and description in the message.
        if (!fdcode.equals("000000")) {
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("浙商无前置机版下载回单文件返回码 = %1$s,请求失败，返回银行描述 = %2$s,请联系银行.", "DownloadBankReceiptFile_2", "ebg-receipt-banks-zsb-opa" ,new Object[0]),
                            fdcode, fddesc));
        }
        byte[] file = fdout.getBody();
        logger.info("浙商无前置机版新文件名 = " + fileName);
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZSB_OPA", accNo, transDateStr);
        // This is the same backup folder that BankReceiptDownloadImpl checks for an existing file,
        // so a file written here is skipped on the next run.
        String filePath = bakFilePath + File.separator + fileName;
        boolean flag = FileCommonUtils.write2File(file, filePath);
        // The response reports only whether the write succeeded; the bytes themselves are not
        // returned.
        if (flag) {
            return BankReceiptResponseEB.success();
        }
        return BankReceiptResponseEB.fail();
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
        return ResManager.loadKDString("回单文件下载", "DownloadBankReceiptFile_1", "ebg-receipt-banks-zsb-opa" ,new Object[0]);
    }
}
