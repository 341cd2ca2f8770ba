/*
 * Sends a transaction-detail query to the bank and turns each XML reply into a list of maps that
 * hold a serial number (JnlNo) and an amount per entry. configFactory fixes the endpoint URI, with
 * the userPassword running parameter in it. pack only logs and returns the request string
 * unchanged, and parse logs the reply and hands it to detailParser. queryDetailList drives the
 * paging on one instance. detailParser moves that instance's current page forward or marks the
 * last page, and the loop reads this shared state to decide whether to send another request.
 */
package kd.ebg.receipt.banks.zzb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.util.RequestPack;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

import org.jdom.Element;

/**
 * 交易明细查询接口
 *
 */
public class ZzbBankDetailRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ZzbBankDetailRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {

        String bankVersionId = EBContext.getContext().getBankVersionID();//银行版本ID
        String bankLoginID = EBContext.getContext().getBankLoginID();// 银企直连前置机标识
        String accNo = request.getAccNo();//账号
        LocalDate transDate = request.getTransDate();//日期
        String requestStr = request.getRequestStr();//请求参数


        logger.info("郑州银行请求银行接口-交易明细查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-请求参数：{}", bankVersionId, bankLoginID, accNo, transDate, requestStr);

        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {

        String bankVersionId = EBContext.getContext().getBankVersionID();//银行版本
        String bankLoginID = EBContext.getContext().getBankLoginID();// 银企直连前置机标识
        String accNo = request.getAccNo();//账号
        LocalDate transDate = request.getTransDate();//日期
        logger.info("郑州银行请求银行接口-交易明细查询-银行版本：{}-前置机：{}-账号：{}-日期：{}-响应参数：{}", bankVersionId, bankLoginID, accNo, transDate, responseStr);

        // The reply always becomes a success response here, because every error path in
        // detailParser throws a ReceiptException before this wrap is reached.
        return BankReceiptResponseEB.success(detailParser(responseStr));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Identifies this operation; the detail query, the file-name query and the file download
        // each return their own code.
        return "ZZB_BANK_DETAIL_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("郑州银行交易明细接口请求", "ZzbBankDetailRequestImpl_0", "ebg-receipt-banks-zzb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The parent setup runs first, so the URI and content type set below override whatever it
        // configured.
        super.configFactory(factory);
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        // A null value from the running params is appended to the query string as the text "null".
        String cipher = runningParams.get("userPassword");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/eb2e/B2EActTrsQry.do?userPassword=");
        stringBuilder.append(cipher);
        stringBuilder.append("&SIGDATA=0");
        stringBuilder.append("&_locale=zh_CN");

        String uri = stringBuilder.toString();

        factory.setUri(uri);
        factory.setHttpHeader("Content-Type", "application/xml");
    }

    /**
     * 解析交易明细回单
     *
     * @param response 银行响应报文
     * @return 明细列表（流水号、金额）
     */
    public List<Map<String, String>> detailParser(String response) {

        // A null or whitespace-only reply is rejected before any XML parsing is attempted.
        if (response == null || response.trim().length() == 0) {
            throw new ReceiptException(ResManager.loadKDString("银行返回响应报文为空", "ZzbBankDetailRequestImpl_1", "ebg-receipt-banks-zzb-dc"));
        }
        Element root = JDomUtils.str2DocUTF8(response).getRootElement();

        // An error child under the root is treated as a fault from the front-end, separate from
        // the bank's IBSReturnCode, and is reported with its trimmed text.
        Element error = root.getChild("error");

        // 网银前置响应错误
        if (error != null) {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误：%s", "ZzbBankDetailRequestImpl_7", "ebg-receipt-banks-zzb-dc"), error.getTextTrim()));
        }

        Element Head = JDomUtils.getUnNullChildElement(root, "Head");
        String IBSReturnCode = JDomUtils.getUnNullChildText(Head, "IBSReturnCode");
        String IBSReturnMsg = JDomUtils.getUnNullChildText(Head, "IBSReturnMsg");

        // The comparison ignores case, and only "000000" goes on to read the Body.
        if ("000000".equalsIgnoreCase(IBSReturnCode)) {

            Element Body = JDomUtils.getUnNullChildElement(root, "Body");
            String TotleCount = JDomUtils.getUnNullChildText(Body, "TotleCount");
            // A count of exactly the string "0" throws instead of returning an empty list, so the
            // paging loop ends with an exception in that case.
            if ("0".equals(TotleCount)) {
                throw new ReceiptException(ResManager.loadKDString("银行未返回回单信息，请查看当前任务是否有交易明细", "ZzbBankDetailRequestImpl_3", "ebg-receipt-banks-zzb-dc"));
            }
            /**
             * 回单解析
             */
            List<Map<String, String>> receiptDetail_list = new ArrayList<>(16);

            String count = Body.getChildText("TotleCount");
            // TotleCount must be a plain integer string; anything else makes parseInt throw
            // NumberFormatException.
            int totleCount = Integer.parseInt(count);


            //查询不到明细回单信息，直接跳过下载
            if (totleCount == 0) {
                setLastPage(true);
                return receiptDetail_list;
            }

            //当前页数
            int currentPage = Integer.parseInt(this.getCurrentPage());

            //总页数（每页50条）
            int pagesTotal = (totleCount / 50) + 1;


            //当前页是否小于总页数
            if (currentPage < pagesTotal) {

                //下一页
                this.setCurrentPage(currentPage + 1);
            }
            //已是最后一页
            else {
                // This branch runs when the current page is not below pagesTotal. For example,
                // TotleCount 120 gives 120/50+1 = 3 pages, so the replies for pages 1 and 2 move
                // the counter to 2 and 3, and the reply for page 3 lands here and sets lastPage.
                this.setLastPage(true);
            }

            Element listElement = JDomUtils.getUnNullChildElement(Body, "List");

            // Only children named Map are read as entries, and the List element may hold any
            // number of them, including none.
            List<Element> lists = listElement.getChildren("Map");

            lists.forEach(list -> {

                //流水号
                String JnlNo = JDomUtils.getUnNullChildText(list, "JnlNo");
                //金额
                String Amount = JDomUtils.getUnNullChildText(list, "Amount");

                // Each entry gets its own map with exactly two keys, JnlNo and Amount.
                Map<String, String> map = new HashMap<>();
                map.put("JnlNo", JnlNo);
                map.put("Amount", Amount);


                receiptDetail_list.add(map);
            });

            return receiptDetail_list;

        } else if ("000001".equalsIgnoreCase(IBSReturnCode)) {
            // Return code "000001" gets its own message telling the user to log in to the proxy
            // tool again. The code and the message are still both included.
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。返回码：%1$s" +
                    "银行响应超时，需要重新登录代理工具。返回信息：%2$s", "ZzbBankDetailRequestImpl_8", "ebg-receipt-banks-zzb-dc"), IBSReturnCode, IBSReturnMsg));
        } else {
            // Any other return code, including an empty one, is reported with the code and message
            // the bank sent.
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。返回码：%1$s 返回信息：%2$s", "ZzbBankDetailRequestImpl_9", "ebg-receipt-banks-zzb-dc"), IBSReturnCode, IBSReturnMsg));
        }

    }

    /**
     * 分页查询交易明细
     *
     * @param accNo 账号
     * @param transDate 交易日期
     * @return 所有页的明细列表
     */
    public static List<Map<String, String>> queryDetailList(String accNo, LocalDate transDate) {


        List<Map<String, String>> result = new ArrayList<>(16);
        // The date is formatted once and reused for every page request.
        String transDateStr = LocalDateUtil.formatDate(transDate);


        // A single instance is kept for the whole loop because it carries the current-page and
        // last-page state that detailParser updates.
        ZzbBankDetailRequestImpl zzbBankDetailRequest = new ZzbBankDetailRequestImpl();

        //是否最后一页 默认 false
        zzbBankDetailRequest.setLastPage(false);

        //初始化当前页码
        zzbBankDetailRequest.setCurrentPage("1");

        // Declared outside the loop so the while condition can read it.
        boolean lastPage = false;

        do {
            // The page number is read again on every pass, so each request asks for the page that
            // the previous parse moved to.
            String request = RequestPack.detailtRequest(accNo,transDateStr,  zzbBankDetailRequest.getCurrentPage());

            BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().requestStr(request).accNo(accNo).transDate(transDate).build();

            // A ReceiptException thrown while parsing escapes this method, and any pages gathered
            // so far are dropped.
            BankReceiptResponseEB response = zzbBankDetailRequest.doBiz(bankReceiptRequest);

            // The unchecked cast relies on parse having wrapped the List returned by detailParser.
            List<Map<String, String>> responseData = (List<Map<String, String>>) response.getData();
            if (!responseData.isEmpty()) {
                result.addAll(responseData);
            }

            // The loop stops only after detailParser has set lastPage, as shown in its paging
            // branch.
            lastPage = zzbBankDetailRequest.isLastPage();
        } while (!lastPage);

        return result;
    }


}
