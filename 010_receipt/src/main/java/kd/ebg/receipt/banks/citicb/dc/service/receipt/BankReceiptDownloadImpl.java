/*
 * Handles receipt tasks in the DOWNLOADING state. For each list detail saved under the task ID, it
 * checks the backup folder for that account and date. Only when the file is missing does it build
 * a DLEDDRDL request from the detail's file link, send it through BankReceiptDownRequestImpl and
 * write the decoded base64 content. The user name comes from the bank login's CITICBDCCommConfig.
 * Every detail is returned in the success response, and any bank error or failed write aborts the
 * task with a ReceiptException.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.api.BankReceiptDownRequestImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.ReceiptDetailUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom.Document;
import org.jdom.Element;

/**
 * @description 中信银行，回单文件下载：按获取列表时保存的 账号-业务类型-回单号 逐个请求回单文件（base64），
 * 保存为列表中的文件名；备份目录中已有的文件不再请求。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * 交易码设置
     */
    private static final String TRANSCODE = "DLEDDRDL";
    /**
     * 成功码
     */
    private static final String SUCCESS = "AAAAAAA";

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status counts as no match rather than as an error.
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;
        // For example, a task in any other status is left to other handlers.
        return status.intValue() == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        DownloadListDetailService downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The folder depends on the version ID, the account and the formatted date, so all files
        // of one account-day share one folder and the existence check below finds earlier
        // downloads.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("CITIC_DC", accNo, LocalDateUtil.formatDate(transDate));
        String bankLogin = EBContext.getContext().getBankLoginID();
        // Built on each call from the current bank login, so every login uses its own user name.
        CITICBDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CITICBDCCommConfig.class, bankLogin);
        List<DownloadListDetail> result = new ArrayList<>(16);
        for (DownloadListDetail detail : downloadListDetailService.selectByRefId(request.getTaskId())) {
            String fileName = detail.getFileName();
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
            // Skipping files that already exist means a retry after a partial failure requests
            // only the files still missing.
            if (!file.exists()) {
                String requestStr = getRequestXml(config.getReceipFitchList_userId(), transDate, detail.getFileLink());
                BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr(requestStr).build();
                IBankReceipt downRequest = new BankReceiptDownRequestImpl();
                // This is the raw bank response text, which saveFile parses.
                String response = (String) downRequest.doBiz(receiptRequest).getData();
                saveFile(response, bakFilePath + File.separator + fileName);
            }
            // Added in both branches, so the result lists every detail of the task, including
            // files already on disk.
            result.add(detail);
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * fileLink 为 账号-业务类型-回单号（ReceiptDetailUtil.getMixReceiptInfo）
     */
    private String getRequestXml(String userId, LocalDate transDate, String fileLink) {
        Element root = JDomExtUtils.createRoot("stream");
        JDomUtils.addChild(root, "action", TRANSCODE);
        JDomUtils.addChild(root, "userName", userId);
        // The account, business type and receipt number are split out of the combined link, while
        // the date is formatted the same way as in the backup path.
        JDomUtils.addChild(root, "accNo", ReceiptDetailUtil.getAccNo(fileLink));
        JDomUtils.addChild(root, "transDate", LocalDateUtil.formatDate(transDate));
        JDomUtils.addChild(root, "billType", ReceiptDetailUtil.getBusiType(fileLink));
        JDomUtils.addChild(root, "brseqNo", ReceiptDetailUtil.getReciptNo(fileLink));
        // Serialised as GBK to match the charset set in CiticbDcMetaDataImpl.
        return JDomExtUtils.doc2StrGBK(new Document(root));
    }

    /**
     * 响应 stream/status 为成功码时，stream/fileContent 为回单文件的 base64
     */
    private void saveFile(String bankRsp, String filePath) {
        Element root = JDomExtUtils.str2DocGBK(bankRsp).getRootElement();
        String status = JDomExtUtils.getChildText(root, "status");
        // statusText is used only in the error message.
        String statusText = JDomExtUtils.getChildText(root, "statusText");
        // The comparison ignores case, and any other code, including a missing (null) status,
        // throws.
        if (!SUCCESS.equalsIgnoreCase(status)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("调用DLEDDRDL接口获取到银行返回的错误报文，银行返回码[%1$s]：%2$s",
                    "BankReceiptDownloadImpl_0", "ebg-receipt-banks-citicb-dc", new Object[0]), status, statusText));
        }
        // A false return from base64ToFile becomes an exception, so the task stops instead of
        // listing a detail that has no file.
        if (!FileCommonUtils.base64ToFile(JDomExtUtils.getChildText(root, "fileContent"), filePath)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("保存回单文件失败：%s",
                    "BankReceiptDownloadImpl_1", "ebg-receipt-banks-citicb-dc", new Object[0]), filePath));
        }
        logger.info("中信银行-回单文件保存：{}", filePath);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CITICB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("下载中信银行直连版回单文件", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-citicb-dc", new Object[0]);
    }
}
