/*
 * Holds one downloaded receipt detail: its download-task link, transaction date, file locations,
 * duplicate-check keys, upload and match state, and the counterparty and amount fields. Most
 * members are plain accessors. setOfdJson is the exception: storing an OFD JSON string also parses
 * it and copies any of seven known keys into the matching fields, overwriting earlier values.
 * status, matchFlag and uploadFlag start at 0, and match_is_defect starts at the code of
 * MatchDefectStatusEnum.NO.
 */
package kd.ebg.receipt.common.model.receipt;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.ebg.receipt.common.constant.MatchDefectStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class DownloadListDetail {

    /**
     * This is a per-instance field, not a static one, so a logger is fetched each time a record is
     * constructed; only setOfdJson writes to it.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadListDetail.class);
    /**
     * 主键
     */
    private long id;
    /**
     * 下载任务表的主键
     */
    private Long refid;
    /**
     * 交易日期
     */
    private LocalDate transDate;
    /**
     * 任务完成时间
     */
    private LocalDateTime completeTime;
    /**
     * 任务状态
     */
    private Integer status = 0;
    /**
     * 银行版本(多银行版本的title)
     */
    private String bankVersionId;
    /**
     * 前置机的名称
     */
    private String bankLoginId;
    /**
     * 回单明细文件名
     */
    private String fileName;
    /**
     * 文件下载链接
     */
    private String fileLink;
    private String accNo;
    /**
     * 回单明细临时存放路径
     */
    private String bankFilePath;
    /**
     * 上传的文件名
     */
    private String uploadFileName;
    /**
     * 文件编号
     */
    private String detailNo;
    /**
     * 上传文件匹配标识
     */
    private Integer matchFlag = 0;
    /**
     *银行详情唯一的 ID，作为判重
     */
    private String detailId;
    /**
     * 判断重复使用
     */
    private String md5;
    /**
     * 0以账户日维度请求，1以文件请求
     */
    private String queryFlag;
    /**
     * 上传标识
     */
    private Integer uploadFlag = 0;
    /**
     * 上传异常重做
     */
    private int uploadRedo;
    /**
     * 上传异常信息
     */
    private String uploadExpMsg;
    /**
     * 异常信息
     */
    private String expmsg;
    /**
     * 自定义序号
     */
    private String customNo;
    /**
     * 银行名称
     */
    private String bankName;
    /**
     * 对方账号
     */
    private String oppAccNo;
    /**
     * 对方户名
     */
    private String oppAccName;
    /**
     * 对方开户行
     */
    private String oppBankName;
    /**
     * 交易摘要
     */
    private String useCN;
    /**
     * 币种
     */
    private String currency;
    /**
     * 借方发生额
     */
    private String debitAmount;
    /**
     * 贷方发生额
     */
    private String creditAmount;
    /**
     * OFD的字段信息
     */
    private String ofdJson;
    /**
     * 修改时间
     */
    private LocalDateTime modifytime;
    /**
     * 创建时间
     */
    private LocalDateTime createtime;
    /**
     * 回单解析信息
     */
    private String receiptJson;

    /**
     * 匹配是否存在缺陷
     */
    private String match_is_defect = MatchDefectStatusEnum.NO.getCode();

    /**
     * 缺陷描述
     */
    private String match_defect_desc;

    /**
     * id is a primitive long, so an unset record reads 0, while refid stays null until it is set.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getRefid() {
        return refid;
    }

    public void setRefid(Long refid) {
        this.refid = refid;
    }

    /**
     * transDate holds only a date, while completeTime also carries a time of day.
     */
    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public LocalDateTime getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(LocalDateTime completeTime) {
        this.completeTime = completeTime;
    }

    /**
     * status defaults to 0, but the setter accepts null, so code that unboxes the value must
     * handle null.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLink() {
        return fileLink;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBankFilePath() {
        return bankFilePath;
    }

    public void setBankFilePath(String bankFilePath) {
        this.bankFilePath = bankFilePath;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    public String getDetailNo() {
        return detailNo;
    }

    public void setDetailNo(String detailNo) {
        this.detailNo = detailNo;
    }

    /**
     * matchFlag and uploadFlag default to 0 like status and can also be set to null; uploadRedo is
     * a primitive int and cannot.
     */
    public Integer getMatchFlag() {
        return matchFlag;
    }

    public void setMatchFlag(Integer matchFlag) {
        this.matchFlag = matchFlag;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    /**
     * Neither md5 nor detailId is computed in this class; callers supply both.
     */
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * The flag is stored as a String, so compare it with the string codes "0" and "1" rather than
     * with integers.
     */
    public String getQueryFlag() {
        return queryFlag;
    }

    public void setQueryFlag(String queryFlag) {
        this.queryFlag = queryFlag;
    }

    public Integer getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(Integer uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public int getUploadRedo() {
        return uploadRedo;
    }

    public void setUploadRedo(int uploadRedo) {
        this.uploadRedo = uploadRedo;
    }

    public String getUploadExpMsg() {
        return uploadExpMsg;
    }

    public void setUploadExpMsg(String uploadExpMsg) {
        this.uploadExpMsg = uploadExpMsg;
    }

    public String getExpmsg() {
        return expmsg;
    }

    public void setExpmsg(String expmsg) {
        this.expmsg = expmsg;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    /**
     * Neither timestamp is filled in automatically; each stays null until a caller sets it.
     */
    public LocalDateTime getModifytime() {
        return modifytime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }

    public LocalDateTime getCreatetime() {
        return createtime;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getOppBankName() {
        return oppBankName;
    }

    public void setOppBankName(String oppBankName) {
        this.oppBankName = oppBankName;
    }

    public String getUseCN() {
        return useCN;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDebitAmount() {
        return debitAmount;
    }

    /**
     * Amounts are kept as raw strings with no parsing or checks; a later setOfdJson call whose
     * JSON has debitAmount replaces this value, and creditAmount behaves the same way.
     */
    public void setDebitAmount(String debitAmount) {
        this.debitAmount = debitAmount;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getOfdJson() {
        return ofdJson;
    }

    public void setOfdJson(String ofdJson) {
        // The raw string is stored before any parsing, so it is kept even when parsing fails
        // below.
        this.ofdJson = ofdJson;
        // Fields are derived only when EBGStringUtils.isNotEmpty accepts the input; otherwise only
        // the raw string is stored.
        if (EBGStringUtils.isNotEmpty(ofdJson)) {
            try {
                // Malformed JSON throws here and is caught below, which leaves every derived field
                // as it was.
                JSONObject jsonObject = JSONObject.parseObject(ofdJson);
                // A field is copied only when its key is present, so the JSON
                // {"creditAmount":"100.00","currency":"CNY"} changes just creditAmount and
                // currency, and debitAmount and the counterparty fields keep what they held. A key
                // present with a null value sets its field to null.
                if (jsonObject.containsKey("creditAmount")) {
                    this.setCreditAmount(jsonObject.getString("creditAmount"));
                }
                if (jsonObject.containsKey("debitAmount")) {
                    this.setDebitAmount(jsonObject.getString("debitAmount"));
                }
                if (jsonObject.containsKey("useCN")) {
                    this.setUseCN(jsonObject.getString("useCN"));
                }
                if (jsonObject.containsKey("currency")) {
                    this.setCurrency(jsonObject.getString("currency"));
                }
                if (jsonObject.containsKey("oppAccName")) {
                    this.setOppAccName(jsonObject.getString("oppAccName"));
                }
                if (jsonObject.containsKey("oppAccNo")) {
                    this.setOppAccNo(jsonObject.getString("oppAccNo"));
                }
                if (jsonObject.containsKey("oppBankName")) {
                    this.setOppBankName(jsonObject.getString("oppBankName"));
                }
            } catch (Exception e) {
                // Only the message is logged and the exception is not rethrown, so callers see the
                // same return whether or not parsing succeeded.
                logger.error("json转换异常：{}", e.getMessage());
            }

        }
    }

    public String getReceiptJson() {
        return receiptJson;
    }

    /**
     * Unlike setOfdJson, this stores the string and derives no other field from it.
     */
    public void setReceiptJson(String receiptJson) {
        this.receiptJson = receiptJson;
    }

    /**
     * The setter accepts any string and does not check it against MatchDefectStatusEnum.
     */
    public String getMatch_is_defect() {
        return match_is_defect;
    }

    public void setMatch_is_defect(String match_is_defect) {
        this.match_is_defect = match_is_defect;
    }

    public String getMatch_defect_desc() {
        return match_defect_desc;
    }

    /**
     * The description stays null until it is set; it is not tied to match_is_defect here, so
     * callers keep the two consistent.
     */
    public void setMatch_defect_desc(String match_defect_desc) {
        this.match_defect_desc = match_defect_desc;
    }
}
