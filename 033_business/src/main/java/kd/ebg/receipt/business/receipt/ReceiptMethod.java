/*
 * Answers client receipt queries on two paths, chosen by the header's sub-business type. For
 * receiptAccount it lists the customer's receipt-enabled accounts for the bank version given in
 * extData and returns them as JSON in extData, without calling the bank. Otherwise it converts the
 * request, parses the start and end dates, and applies the configured earliest query date. It then
 * finds the bank implementation for the context's bank version and calls queryReceipt, holding FEP
 * access when the implementation asks for a lock. Bank-call failures become service exceptions,
 * and the lock and MDC business type are reset in finally.
 */
package kd.ebg.receipt.business.receipt;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.business.receipt.utils.AccessUtils;
import kd.ebg.receipt.business.receipt.utils.ReceiptConvert;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.FEPAccessUtil;
import kd.ebg.receipt.common.framework.services.ObjectPropertyService;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.MDC;

public class ReceiptMethod implements EBServiceMethod<QueryReceiptRequest, QueryReceiptResponse> {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptMethod.class);
    /**
     * Fetched from the Spring context on each receiptAccount request and kept in this field; it
     * stays null until such a request arrives.
     */
    private BankAcntRepository bankAcntRepository;

    @Override
    public QueryReceiptResponse executeClientRequest(QueryReceiptRequest request, EBContext ctx) {
        AccessUtils.checkQueryAllowed(ctx);
        //获取开通回单的账号信息
        if ("receiptAccount".equals(request.getHeader().getSubBizType())) {
            bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
            String customId = request.getHeader().getCustomId();
            String bankVersionId = request.getExtData();
            List<Acnt> acntList = new ArrayList<>(16);
            List<BankAcnt> bankAcntList = bankAcntRepository.findByCustomIDAndBankVersionIdAndHasReceipt(customId, bankVersionId, true);
            for (BankAcnt bankAcnt : bankAcntList) {
                //判断是否开通回单
                if (bankAcnt.getHasReceipt() != null && bankAcnt.getHasReceipt()) {
                    // Fields are copied one by one, so a field added to Acnt needs its own copy
                    // line here to appear in the JSON.
                    Acnt acnt = new Acnt();
                    acnt.setAccNo(bankAcnt.getAccNo());
                    acnt.setAccName(bankAcnt.getAccName());
                    acnt.setBankName(bankAcnt.getBankName());
                    acnt.setBankAddress(bankAcnt.getBankAddress());
                    acnt.setAreaCode(bankAcnt.getAreaCode());
                    acnt.setAccDept(bankAcnt.getAccDept());
                    acnt.setCountry(bankAcnt.getCountry());
                    acnt.setProvince(bankAcnt.getProvince());
                    acnt.setCity(bankAcnt.getCity());
                    acnt.setSwiftCode(bankAcnt.getSwiftCode());
                    acnt.setCurrency(bankAcnt.getCurrency());
                    acnt.setBankVersionId(bankAcnt.getBankVersionId());
                    acnt.setBankLoginId(bankAcnt.getBankLoginId());
                    acnt.setBankShortName(bankAcnt.getBankShortName());
                    acntList.add(acnt);
                }
            }
            // Status is success even when no account matched and the data list is empty.
            ReceiptAcnt receiptAcnt = new ReceiptAcnt();
            receiptAcnt.setStatus("success");
            receiptAcnt.setData(acntList);

            QueryReceiptResponse response = new QueryReceiptResponse();
            response.setExtData(JSON.toJSONString(receiptAcnt));
            return response;
        }
        // 数据转换
        ReceiptRequest receiptRequest = ReceiptConvert.convert(request);
        String startDateStr = request.getBody().getStartDate();
        String endDateStr = request.getBody().getEndDate();
        // Both dates must be eight digits, year then month then day, as BASIC_ISO_DATE requires;
        // any other form throws DateTimeParseException before any bank call.
        LocalDate startDate = LocalDate.parse(startDateStr, DateTimeFormatter.BASIC_ISO_DATE);
        LocalDate endDate = LocalDate.parse(endDateStr, DateTimeFormatter.BASIC_ISO_DATE);
        //查询限制日期
        ObjectPropertyService objectPropertyService = SpringContextUtil.getBean(ObjectPropertyService.class);
        String bankVersionID = ctx.getBankVersionID();
        // The bank-wide limit date may be written with or without dashes, since dashes are
        // stripped before it is parsed.
        String detailSerachDateStr = objectPropertyService.getBankSearchDetailDate(bankVersionID);
        String accnoSearchLimit = objectPropertyService.getAccnoSearchLimit(receiptRequest.getAccNo());
        //限制日期不为空，且明细限制标志为false
        if (StringUtils.isNotEmpty(detailSerachDateStr) && Objects.equals(accnoSearchLimit, "false")) {
            LocalDate detailSearchDate = LocalDate.parse(detailSerachDateStr.replace("-", ""), DateTimeFormatter.BASIC_ISO_DATE);
            // Shifted back one day, so the day before the configured date is still allowed: with a
            // limit on the 10th, the earliest day becomes the 9th, an end date on the 8th is
            // rejected, and a start date on the 5th is moved to the 9th.
            detailSearchDate = detailSearchDate.minusDays(1);
            if (endDate.isBefore(detailSearchDate)) {
                // The message shows the configured date, not the shifted day used in the
                // comparison.
                throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("当前查询日期范围不能在限制查询日期[%s]之前", "ReceiptMethod_2", "ebg-receipt-business", new Object[0]), detailSerachDateStr));
            }
            if (startDate.isBefore(detailSearchDate)) {
                // Only the start is clamped, both locally and in the converted request; the log
                // line prints the configured date twice rather than the shifted day.
                startDate = detailSearchDate;
                receiptRequest.setStartDate(startDate);
                logger.info("开始日期在限制日期{}之前，修改开始日期为限制日期{}", detailSerachDateStr, detailSerachDateStr);
            }
        }
        //结果
        ReceiptResponseEB responseEB = null;
        EBContext.initParameter();
        FEPAccess access = null;
        try {

            IReceipt receiptImpl = BankBundleManager.getInstance().getImpl(ctx.getBankVersionID(), IReceipt.class, receiptRequest);
            //处理类是否需要加锁
            if (receiptImpl.needLock()) {
                MDC.put("bussiness_type", "bussiness_bank");
                // The lock is taken only for implementations that ask for it, keyed by the bank
                // version, and the access check is repeated while it is held.
                access = FEPAccessUtil.access(ctx.getBankVersionID(), ctx.getBankVersionID());
                //判断权限
                AccessUtils.checkQueryAllowed(ctx);
            }
            responseEB = receiptImpl.queryReceipt(receiptRequest);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            //释放FEP锁
            FEPAccessUtil.release(access);
            MDC.put("bussiness_type", "bussiness_process");
        }
        // Conversion runs only after a successful bank call and after the lock has been released.
        return ReceiptConvert.convert(responseEB);
    }

    public boolean needCheckAccNo() {
        return true;
    }

    public String bizName() {
        return "receipt";
    }

    /**
     * Shape of one receipt-enabled account in the receiptAccount JSON reply, filled from BankAcnt
     * field by field.
     */
    static class Acnt {
        private String accNo;
        private String accName;
        private String bankName;
        private String bankAddress;
        private String areaCode;
        private String accDept;
        private String country;
        private String province;
        private String city;
        private String swiftCode;
        private String currency;
        private String bankVersionId;
        private String bankLoginId;
        private String bankShortName;

        public String getAccNo() {
            return accNo;
        }

        public void setAccNo(String accNo) {
            this.accNo = accNo;
        }

        public String getAccName() {
            return accName;
        }

        public void setAccName(String accName) {
            this.accName = accName;
        }

        public String getBankName() {
            return bankName;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getBankAddress() {
            return bankAddress;
        }

        public void setBankAddress(String bankAddress) {
            this.bankAddress = bankAddress;
        }

        public String getAreaCode() {
            return areaCode;
        }

        public void setAreaCode(String areaCode) {
            this.areaCode = areaCode;
        }

        public String getAccDept() {
            return accDept;
        }

        public void setAccDept(String accDept) {
            this.accDept = accDept;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getSwiftCode() {
            return swiftCode;
        }

        public void setSwiftCode(String swiftCode) {
            this.swiftCode = swiftCode;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getBankVersionId() {
            return bankVersionId;
        }

        public void setBankVersionId(String bankVersionId) {
            this.bankVersionId = bankVersionId;
        }

        public String getBankLoginId() {
            return bankLoginId;
        }

        public void setBankLoginId(String bankLoginId) {
            this.bankLoginId = bankLoginId;
        }

        public String getBankShortName() {
            return bankShortName;
        }

        public void setBankShortName(String bankShortName) {
            this.bankShortName = bankShortName;
        }
    }

    /**
     * Wrapper serialized into extData on the receiptAccount path, holding a status string and the
     * untyped list of Acnt entries.
     */
    static class ReceiptAcnt {
        private String status;
        private List data;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public List getData() {
            return data;
        }

        public void setData(List data) {
            this.data = data;
        }
    }
}
