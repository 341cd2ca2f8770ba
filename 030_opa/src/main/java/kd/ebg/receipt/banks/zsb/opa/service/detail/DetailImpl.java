/*
 * Fetches account transaction details for one account and date range through the bank SDK.
 * processDetail first calls SdkInit.init, then builds a header with the message type and a fresh
 * trace number, plus a body holding the start and end dates and the account number. It invokes the
 * SDK, serializes the reply to JSON text and passes it to parse. parse checks the result code and
 * takes the detail file ID from the body. It then waits the configured interval, downloads the
 * file, saves it in a per-account temp folder, and reads it back line by line as comma-separated
 * records that become DetailInfo entries.
 */
package kd.ebg.receipt.banks.zsb.opa.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;
import com.czb.sap.sdk.inf.DownloadFileIn;
import com.czb.sap.sdk.inf.DownloadFileOut;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.opa.ZsbOpaMetaDataImpl;
import kd.ebg.receipt.banks.zsb.opa.utils.SdkInit;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class DetailImpl extends AbstractDetailImpl implements IDetail {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Public entry point; all the work is delegated to processDetail.
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        return processDetail(request);
    }


    private EBBankDetailResponse processDetail(BankDetailRequest request) {

        SdkInit.init();

        ApiHeader header = new ApiHeader();
        header.setMsgtype("yqwfw_qryAccountingDetails");
        header.setTraceno(Sequence.genSequence());
        // Initial capacity 5 is enough for the three entries put below.
        Map<String, Object> body = new HashMap<>(5);
        // Both dates are sent as eight digits: year, month, day.
        body.put("startDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        body.put("endDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        body.put("accNo", request.getAcnt().getAccNo());

        logger.info("浙商sdk明细请求流水号:{}", header.getTraceno());
        logger.info("浙商sdk明细请求参数:{}", body);

        // parse is reached only after a successful invoke, because the catch rethrows; at that
        // point rsp holds the serialized reply.
        String rsp = "";
        try {
            // Any exception from the SDK call is wrapped in a service exception, with the original
            // kept as the cause.
            ApiRspData data = ServiceBean.getService().invoke(header, body);
            rsp = JSON.toJSONString(data);

        } catch (Exception e) {
            logger.error("调用银行SDK失败", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("调用银行SDK失败",
                    "DetailImpl_0",
                    "ebg-receipt-banks-zsb-opa",
                    new Object[0]), e);
        }
        logger.info("浙商明细请求返回报文：" + rsp);
        return parse(request, rsp);
    }


    /**
     * Returns null, because processDetail builds the request as SDK objects instead of a packed
     * string.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        JSONObject root = JSONObject.parseObject(rspStr);
        String statusCode = root.getString("resultcode");
        String statusDesc = root.getString("resultdesc");

        // The result code 10011 gives an empty detail list instead of an error. Both code checks
        // ignore case.
        if ("10011".equalsIgnoreCase(statusCode)) {
            return new EBBankDetailResponse(Lists.newArrayList());
        }
        // Any code other than 10011 or 000000 throws, with the bank's code and description put
        // into the message.
        if (!"000000".equalsIgnoreCase(statusCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败,银行返回错误码:%1$s 错误信息:%2$s",
                    "DetailImpl_4",
                    "ebg-receipt-banks-zsb-opa",
                    new Object[0]), statusCode, statusDesc));
        }

        JSONObject jsonBody = root.getJSONObject("body");
        String detailFileName = jsonBody.getString("detailFileName");
        // A null or empty file ID throws here, before any wait or download happens.
        if (StringUtils.isEmpty(detailFileName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的账务明细文件标识为空 ",
                    "DetailImpl_2",
                    "ebg-receipt-banks-zsb-opa",
                    new Object[0]));
        }
        List<DetailInfo> list = new ArrayList<>(10);
        try {
            // The wait comes from getWaiting4DataTime. An interruption here, like any failure in
            // this block, reaches the Throwable catch and is rethrown as a service exception.
            Thread.sleep(getWaiting4DataTime());
            DownloadFileIn downFile = new DownloadFileIn();
            downFile.setTraceno(Sequence.genSequence());
            downFile.setFileid(detailFileName);
            DownloadFileOut downOut = ServiceBean.getService().downloadFile(downFile);
            // Logs the whole downloaded file, decoded as UTF-8.
            logger.info("文件内容：" + new String(downOut.getBody(), "UTF-8"));

            //文件保存
            String tempBakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZSB_OPA",
                    bankDetailRequest.getAcnt().getAccNo(), "Temp");
            String savePath = tempBakFilePath;
            File filePath = FileCommonUtils.getFileByPath(savePath);
            if(!filePath.exists()){
                filePath.mkdirs();
            }
            // Each query writes a new file named by a fresh sequence, so earlier downloads are not
            // overwritten.
            String name = filePath + File.separator + Sequence.genSequence();
            File file = FileCommonUtils.getFileByPath(name);
            if(!file.exists()){
                boolean newFile = file.createNewFile();
                logger.info("保存文件：{}", newFile);
            }
            // FileOutputStream is unbuffered, so the bytes written here are already in the file
            // when the reader below opens it.
            try (FileOutputStream fos = new FileOutputStream(file)){
                fos.write(downOut.getBody(), 0, downOut.getBody().length);

                String str;
                String[] strs;
                String flag;
                BankAcnt acnt = bankDetailRequest.getAcnt();
                try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
                     BufferedReader bufr = new BufferedReader(in) ) {

                    // String.split drops trailing empty fields, so a line whose last columns are
                    // blank counts as shorter. Lines with 10 or fewer fields are skipped, because
                    // index 10 is read; a line with exactly 11 fields uses indices 0 to 10.
                    while ((str = bufr.readLine()) != null) {
                        strs = str.split(",");
                        if (strs.length <= 10) {
                            continue;
                        }
                        DetailInfo info = new DetailInfo();
                        info.setAccNo(acnt.getAccNo());
                        info.setAccName(acnt.getAccName());
                        info.setBankName(acnt.getBankName());
                        // Columns used after removing double quotes: 8 currency, 2 balance, 3 and
                        // 4 counterparty account and name, 6 counterparty bank, 7 flag, 9
                        // reversed1, 10 bank sequence ID. Columns 0, 1 and 5 are ignored.
                        info.setCurrency(strs[8].replaceAll("\"", ""));
                        // A non-numeric value in column 2 throws a NumberFormatException, which
                        // aborts the whole query through the catch below.
                        info.setBalance(new BigDecimal(strs[2].replaceAll("\"", "")));
                        info.setOppAccNo(strs[3].replaceAll("\"", ""));
                        info.setOppAccName(strs[4].replaceAll("\"", ""));
                        info.setOppBankName(strs[6].replaceAll("\"", ""));
                        flag = strs[7].replaceAll("\"", "");
                        info.setPayBankDetailSeqID(strs[10].replaceAll("\"", ""));
                        info.setReversed1(strs[9].replaceAll("\"", ""));
                        info.setKdFlag(flag);
                        list.add(info);
                    }
                }

            }


        } catch (Throwable e) {
            // Catches every error from the wait, download, file I/O and line parsing, and puts its
            // message into one service exception.
            logger.error("查询交易明细异常", e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("浙商查询交易明细异常%s",
                    "DetailImpl_5",
                    "ebg-receipt-banks-zsb-opa",
                    new Object[0]), e.getMessage()), e);
        }
        // The list is empty when no line in the file has more than 10 fields.
        return new EBBankDetailResponse(list);

    }

    private static long getWaiting4DataTime() {
        // A null or non-numeric value makes Long.parseLong throw. The catch then returns 500, the
        // same as the setting's declared default.
        String value = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.waiting4Data);
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 500L;
        }
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The same message type that processDetail puts in the request header.
        return "yqwfw_qryAccountingDetails";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
