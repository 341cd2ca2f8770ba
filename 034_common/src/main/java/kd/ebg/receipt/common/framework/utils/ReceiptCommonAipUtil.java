/*
 * Supports bank receipt downloads: it picks the accounts that need a download task for a date,
 * finds a day's task, and keeps the per-customer, per-bank-version, per-date summary record
 * (EBCReceiptInfo) in line with its tasks and details. It also recomputes match numbers for
 * receipts that were uploaded but did not match, so they can be linked to transaction details.
 * Every service or repository is fetched from the Spring context when it is needed, and none is
 * held in a field. handleReceiptInfo and againInstallReceiptNo each do their writes under a
 * distributed lock that is released in a finally block.
 */
package kd.ebg.receipt.common.framework.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.framework.lock.receipt.DistributedReceiptAccessManager;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.services.BankAcntService;
import kd.ebg.receipt.common.framework.services.BankLoginService;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoService;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.DetailSyncRecord;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.model.receipt.ReceiptJson;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.model.repository.DetailSyncRecordRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptCommonAipUtil {
    /**
     * Static because the static methods (handleReceiptInfo,
     * isPullRecordByCustomIdTransDateAndAccNo) log through it as well as the instance methods.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptCommonAipUtil.class);

    //region 服务
    public BankVersionService getBankVersionService() {
        // Each getter resolves the bean from the Spring context on every call, so the class keeps
        // no state of its own.
        return SpringContextUtil.getBean(BankVersionService.class);
    }

    public BankLoginService getBankLoginService() {

        return SpringContextUtil.getBean(BankLoginService.class);
    }

    public DownloadTaskService getDownloadTaskService() {
        return SpringContextUtil.getBean(DownloadTaskService.class);
    }

    public DownloadListDetailService getDownloadListDetailService() {
        return SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    public BankAcntService getBankAcntService() {
        return SpringContextUtil.getBean(BankAcntService.class);
    }

    //endregion

    /**
     * 获取当前企业-当前银行-当天要创建任务的银行帐号
     *
     * @param bankVersionId 银行版本id
     * @param bankLoginId   银企id
     * @param transDate     交易日期
     * @return 要创建任务的银行帐号
     */
    public List<BankAcnt> getNeedCreateTaskBankAcntList(String bankVersionId, String bankLoginId, LocalDate transDate) {
        // The customer ID is used only in the de-duplication branch below, to limit existing tasks
        // to the current customer.
        String customID = EBContext.getContext().getCustomID();


        ////当前银行版本&银企下配置了回单的银行帐号
        List<BankAcnt> bankAcntList = getBankAcntService().findByBankVersionIdAndBankLoginIdAndHasReceipt(bankVersionId, bankLoginId, true);

        ////最终需要生成任务的银行帐号
        List<BankAcnt> receiptAccountList = bankAcntList.stream().filter(o -> o.getHasReceipt()).collect(Collectors.toList());

        ////已经存在任务的银行帐号
        if (!(bankVersionId.equals("CCB_DC") || bankVersionId.equals("ICBC_CMP"))) {
            ////建行 工行 不做任务去重
            ////其他银行,每个帐号每天只能有一个任务
            List<DownloadListTask> receiptDownloadTaskEntityList = getDownloadTaskService().findByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customID);
            // Account numbers that already have a task for this bank version, date and customer.
            // Example: accounts A, B and C have receipts and a task exists only for B, so A and C
            // are returned.
            List<String> exitTaskOfbankAcntList = receiptDownloadTaskEntityList.stream().map(o -> o.getAccNo()).collect(Collectors.toList());

            List<BankAcnt> needCreateTaskBankAcntList = receiptAccountList.stream().filter(o -> !exitTaskOfbankAcntList.contains(o.getAccNo())).collect(Collectors.toList());
            return needCreateTaskBankAcntList;
        }
        // For CCB_DC and ICBC_CMP every receipt-enabled account is returned, even if it already
        // has a task for that date.
        return receiptAccountList;

    }

    /**
     * 通过银行帐号和交易日期 查询回单下载任务表
     *
     * @param accNo         银行帐号
     * @param bankVersionId 银行版本id
     * @param transDate     交易日期
     * @return 任务
     */
    public DownloadListTask getTaskByAccNoAndTransDate(String accNo, String bankVersionId, LocalDate transDate) {
        String customID = EBContext.getContext().getCustomID();
        // Passing transDate as both ends of the range queries a single day.
        List<DownloadListTask> downloadListTasks = getDownloadTaskService().findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, transDate, transDate);
        // Keeps only tasks whose customNo equals the current context's customer ID. When several
        // remain, the first in the service's order is returned, and null is returned when none
        // remain.
        List<DownloadListTask> resultList = downloadListTasks.stream().filter(o -> o.getCustomNo().equals(customID)).collect(Collectors.toList());
        if (resultList.size() > 0) {

            return resultList.get(0);
        }
        return null;
    }

    public static void handleReceiptInfo(String customId, String bankVersionId, String requestSeqID, LocalDate transDate) {
        // Defaults updTaskNum to false, so a newly created summary record starts with a task count
        // of 0.
        handleReceiptInfo(customId, bankVersionId, requestSeqID, transDate, false);
    }

    /**
     * Creates or refreshes the summary record for one customer, bank version and transaction date.
     * A new record gets fixed starting values. An existing record has its account count, task
     * count, completed flag and file count recomputed from current tasks and details. The bank
     * version ID is passed as both the second and third argument of getAccess.
     */
    public static void handleReceiptInfo(String customId, String bankVersionId, String requestSeqID, LocalDate transDate, boolean updTaskNum) {
        BankAcntService bankAcntService = SpringContextUtil.getBean(BankAcntService.class);
        // The receipt-account count is read before the lock is taken, and both the create path and
        // the update path write it.
        int receiptAcntCount = bankAcntService.selectReceiptAcntCountByCustomIdAndBankVersion(customId, bankVersionId);

        EBCReceiptInfoService ebcReceiptInfoService = SpringContextUtil.getBean(EBCReceiptInfoService.class);
        DownloadTaskService receiptDownloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);


        EBCReceiptInfo ebcReceiptInfo;

        DistributedReceiptAccessManager distributedReceiptAccessManager = SpringContextUtil.getBean(DistributedReceiptAccessManager.class);
        // A missing lock manager bean raises ReceiptException. If getAccess returns null, though,
        // nothing is written and no error is raised.
        if (distributedReceiptAccessManager != null) {
            FEPAccess access = distributedReceiptAccessManager.getAccess(customId, bankVersionId, bankVersionId);
            if (Objects.nonNull(access)) {
                try {
                    // The lock is acquired outside the try/finally below, so a failed lock becomes
                    // a ReceiptException and never reaches release.
                    access.lock(10);
                } catch (Exception e) {
                    throw new ReceiptException(ResManager.loadKDString("修改回单信息-获取回单分布式锁失败", "ReceiptCommonAipUtil_0", "ebg-receipt-common", new Object[0]));
                }
                try {
                ebcReceiptInfo = ebcReceiptInfoService.findByCustomIdAndTransDateAndBankVersionId(customId, transDate, bankVersionId);
                // No record exists yet for this customer, date and bank version. The batch number,
                // date, bank version and customer are set only here, and the update path never
                // changes them.
                if (ebcReceiptInfo == null) {
                    ebcReceiptInfo = new EBCReceiptInfo();
                    ebcReceiptInfo.setBatchNo(requestSeqID);
                    ebcReceiptInfo.setEbcTransDate(transDate);
                    ebcReceiptInfo.setBankVersionId(bankVersionId);
                    ebcReceiptInfo.setReceiptAcntNum(receiptAcntCount);
                    // When updTaskNum is true, the new record counts the tasks that already exist
                    // for this bank version, date and customer. A null result counts as 0.
                    if(updTaskNum) {
                        List<DownloadListTask> existTask = receiptDownloadTaskService.findByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId);
                        ebcReceiptInfo.setTaskNum(Objects.nonNull(existTask) ? existTask.size() : 0);
                    }else {
                        ebcReceiptInfo.setTaskNum(0);
                    }

                    // A new record always starts with zero files and completed flag 0, whatever
                    // details may already exist.
                    ebcReceiptInfo.setFileNum(0);
                    ebcReceiptInfo.setCustomNo(customId);
                    ebcReceiptInfo.setModifytime(LocalDateTime.now());
                    ebcReceiptInfo.setCompeletedFlag(0);
                    ebcReceiptInfoService.save(ebcReceiptInfo);
                } else {
                    // Update path: the account count and modify time are always refreshed.
                    ebcReceiptInfo.setReceiptAcntNum(receiptAcntCount);
                    ebcReceiptInfo.setModifytime(LocalDateTime.now());
                    DownloadListDetailService downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
                    List<DownloadListTask> existTask = receiptDownloadTaskService.findByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId);
                    // If the task query returns null, the task count, completed flag and file
                    // count keep their stored values.
                    if (existTask != null) {
                        ebcReceiptInfo.setTaskNum(existTask.size());
                        // Example: 3 tasks with 2 in FINISH gives flag 0, and 3 of 3 gives flag 1.
                        // With zero tasks both sizes are 0, so the flag becomes 1.
                        List<DownloadListTask> finishTaskList = existTask.stream().filter(o -> o.getStatus() == TaskStatusEnum.FINISH.getId()).collect(Collectors.toList());
                        ////判断所有任务是否下载完毕或者已完毕
                        if (finishTaskList.size() != existTask.size()) {
                            ebcReceiptInfo.setCompeletedFlag(0);
                        } else {
                            ebcReceiptInfo.setCompeletedFlag(1);
                        }
                        List<DownloadListDetail> downloadListDetails = downloadListDetailService.findByCustomIdAndBankVersionAndTransDate(customId, bankVersionId, transDate);
                        //每1个明细都对应着1个回单文件
                        ebcReceiptInfo.setFileNum(downloadListDetails.size());
                    }
                    // The record is written back even when the task query returned null, so the
                    // new account count and modify time are always saved.
                    ebcReceiptInfoService.update(ebcReceiptInfo);
                }
                } finally {
                    // Released only after a successful lock, because this finally belongs to the
                    // inner try.
                    access.release();
                }
            }
        } else {
            //获取不到分布式锁管理器
            throw new ReceiptException(ResManager.loadKDString("修改回单信息-获取回单分布式锁失败", "ReceiptCommonAipUtil_0", "ebg-receipt-common", new Object[0]));
        }

    }


    /**
     * Returns true when at least one DetailSyncRecord exists for the customer and account on
     * exactly transDate.
     */
    public static boolean isPullRecordByCustomIdTransDateAndAccNo(String customID, LocalDate transDate, String accNo) {
        try {
            DetailSyncRecordRepository detailSyncRecordRepository = SpringContextUtil.getBean(DetailSyncRecordRepository.class);
            List<DetailSyncRecord> records = detailSyncRecordRepository.findByCustomIDAndAccNoAndSyncDateBetween(customID, accNo, transDate, transDate);
            return records.size() > 0;
        } catch (Exception e) {
            logger.info("查询交易明细同步记录异常：{}", e.getMessage());
            logger.error("查询交易明细同步记录异常：", e);

        }
        return false;

    }


    /**
     * 重新生成回单匹配码并匹配交易明细
     *
     * @param bankVersion 银行版本
     */
    public void againInstallReceiptNo(String bankVersion) {
        // Only bank versions whose receipt format is a file are processed. All others return at
        // once.
        if (!RequestContextUtils.receiptFormatIsFile(bankVersion)) {
            return;
        }
        EBCReceiptInfoJsonService receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        // The customer here is the tenant ID from RequestContext, whereas the other methods read
        // EBContext.
        String customId = RequestContext.get().getTenantId();
        // The window runs from three months before today up to yesterday, both inclusive, so
        // today's receipts are never reprocessed.
        LocalDate startTransDate = LocalDate.now().minusMonths(3);
        LocalDate endTransDate = LocalDate.now().minusDays(1);
        DistributedReceiptAccessManager distributedReceiptAccessManager = SpringContextUtil.getBean(DistributedReceiptAccessManager.class);
        if (distributedReceiptAccessManager != null) {
            // The lock key uses "updateReceiptNo" as its third part, which differs from the key
            // handleReceiptInfo uses for the same customer and bank version.
            FEPAccess access = distributedReceiptAccessManager.getAccess(customId, bankVersion, "updateReceiptNo");
            if (Objects.nonNull(access)) {
                try {
                    // Unlike handleReceiptInfo, a lock failure here is caught by the catch below
                    // and only logged, and the finally still calls release.
                    access.lock(10);

                    List<DownloadListDetail> downloadListDetailList = getDownloadListDetailService().findByCustomIdAndBankVersionAndBetweenTransDate(customId, bankVersion, startTransDate, endTransDate);
                    // Candidates are receipts that were uploaded successfully, failed matching and
                    // have FINISH status. Any other combination is left untouched.
                    List<DownloadListDetail> needHandReceiptList = downloadListDetailList.stream().filter(o -> o.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()
                            && o.getMatchFlag() == MatchStatusEnum.FAIL.getId()
                            && o.getStatus() == TaskStatusEnum.FINISH.getId()).collect(Collectors.toList());

                    // Groups candidates by a key made of the account number, a hyphen and the
                    // formatted transaction date. Each group later needs a single detail lookup.
                    Map<String, List<DownloadListDetail>> receiptListGroupByAccAndTransDateMap = Maps.newHashMapWithExpectedSize(16);

                    for (DownloadListDetail detail : needHandReceiptList) {
                        String accNo = detail.getAccNo();
                        LocalDate transDate = detail.getTransDate();
                        String dateStr = LocalDateUtil.formatDate(transDate);
                        String key = String.format("%s-%s", accNo, dateStr);
                        List<DownloadListDetail> receiptListGroupList = new ArrayList<>(16);
                        // Reuses the existing group list. The later put then just re-inserts the
                        // same list under the same key.
                        if (receiptListGroupByAccAndTransDateMap.containsKey(key)) {
                            receiptListGroupList = receiptListGroupByAccAndTransDateMap.get(key);
                        }

                        long fid = detail.getId();
                        String fileName = detail.getFileName();
                        // Prefers the stored receipt JSON for this detail ID. A missing record or
                        // empty JSON falls back to JSON rebuilt from the file name.
                        ReceiptJson receiptInfoJson = receiptInfoJsonService.findByDetailId(fid);
                        String receiptJson = "";
                        if (receiptInfoJson != null) {
                            receiptJson = receiptInfoJson.getJson();
                        }
                        //如果回单信息为空,使用文件名再次安装
                        if (StringUtils.isEmpty(receiptJson)) {
                            receiptJson = installReceiptJsonByFileName(bankVersion, fileName, accNo, transDate);
                        }
                        // The raw account number is still used for the group key and for the
                        // rebuilt JSON. Only the match-number calculation sees the normalized
                        // form.
                        String fixAccount = accNo;
                        //农行适配 银行帐号转换为15位或19位
                        if (Objects.equals(bankVersion, "ABC_DC")) {
                            fixAccount = fixAccNoTo15Or19(fixAccount);
                        }
                        //当前回单的真实回单编号
                        String detailNo = MatchRule.getInstance().getReceiptMatchNo(fixAccount, LocalDateUtil.formatDate(transDate), receiptJson);
                        // The recomputed match number is set only on the in-memory object. It is
                        // persisted only when the detail matches and update is called below.
                        detail.setDetailNo(detailNo);
                        //按照accNo和transDate分组
                        receiptListGroupList.add(detail);
                        receiptListGroupByAccAndTransDateMap.put(key, receiptListGroupList);


                    }
                    //上面已经按照 accNo-transDate分组了,所以现在只需要遍历 key即可
                    List<DownloadListDetail> detailList;
                    for (Map.Entry<String, List<DownloadListDetail>> entry : receiptListGroupByAccAndTransDateMap.entrySet()) {
                        String key = entry.getKey();
                        detailList = entry.getValue();
                        if (StringUtils.isNotEmpty(key)) {
                            // A key that does not split into exactly two parts on '-' causes its
                            // whole group to be skipped. Matching therefore needs neither the
                            // account number nor the formatted date to contain a hyphen.
                            String[] strings = key.split("-");
                            if (strings.length == 2) {
                                String accNo = strings[0];
                                String transDateStr = strings[1];
                                // parserDate has to invert the formatDate call used to build the
                                // key, or the detail lookup queries the wrong day.
                                LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
                                //查询当前明细
                                Map<String, DetailInfo> detailInfoMap = selectDetailNoByAccNoAndTransDate(accNo, bankVersion, transDate);
                                //按回单编号匹配交易明细
                                for (DownloadListDetail detail : detailList) {
                                    String detailNo = detail.getDetailNo();
                                    // A receipt matches when its recomputed match number equals
                                    // the receipt number of one of that day's transaction details.
                                    // Non-matching receipts stay in FAIL.
                                    if (detailInfoMap.containsKey(detailNo)) {
                                        DetailInfo detailInfo = detailInfoMap.get(detailNo);
                                        // Links the receipt to the matched detail by its ID before
                                        // marking it a success and persisting it.
                                        detail.setDetailId(detailInfo.getId());
                                        //修改为 匹配交易明细成功
                                        detail.setMatchFlag(MatchStatusEnum.SUCCESS.getId());
                                        getDownloadListDetailService().update(detail);
                                        //删除回单表json
                                        logger.info("修改匹配规则-回单记录id:{}-accNo:{}-回单日期：{} 匹配交易明细成功 删除回单报文", detail.getId(), detail.getAccNo(), detail.getTransDate());
                                        // Once a match is saved, the stored JSON is deleted both
                                        // for the receipt's own ID and for the matched detail's
                                        // ID.
                                        receiptInfoJsonService.deleteByDetailId(detail.getId());
                                        logger.info("修改匹配规则-明细记录id:{}-accNo:{}-交易日期：{} 匹配交易明细成功 删除交易明细报文", detailInfo.getId(), detail.getAccNo(), detail.getTransDate());
                                        // The detail ID is a string here. A non-numeric value
                                        // throws, the catch below logs it, and all remaining
                                        // groups in this run are skipped.
                                        receiptInfoJsonService.deleteByDetailId(Long.parseLong(detailInfo.getId()));
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Any exception from locking, querying or matching is only logged. Updates and
                    // deletes made before it are not undone here.
                    logger.error("获取更新回单匹配码分布式锁失败" + ex.getMessage(), ex);
                } finally {
                    access.release();
                }
            }
        }
    }

    /**
     * 使用文件名,重新安装回单文件json
     *
     * @return 用于匹配规则的json字符串
     */
    public String installReceiptJsonByFileName(String bankVersion, String fileName, String accNo, LocalDate transDate) {
        FileParserRegister fileParserRegister = SpringContextUtil.getBean(FileParserRegister.class);
        // The parser registered for the bank version reads the amount, debit/credit flag, receipt
        // number and opposite account from the file name.
        IFileInfo iFileInfo = fileParserRegister.getFileInfo(bankVersion, fileName);
        String transDateStr = LocalDateUtil.formatDate(transDate);
        String amount = iFileInfo.getAmount();
        String cdFlag = iFileInfo.getCdFlag();
        String receiptNo = iFileInfo.getReceiptNo();
        String oppAccNo = iFileInfo.getOppAccNo();
        JSONObject jsonObject = new JSONObject();
        //构建json 用于匹配规则
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], accNo);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], oppAccNo);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], transDateStr);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], amount);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], cdFlag);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], receiptNo);
        return jsonObject.toJSONString();
    }

    /**
     * 农行存在15位和19位银行帐号,19位帐号保持不变,21位帐号去掉前2位,其他取后15位.
     *
     * @param accNo 银行帐号
     * @return 转换后的银行帐号
     */
    public static String fixAccNoTo15Or19(String accNo) {
        // fix abc ACCNO
        String retAccNo = null;
        // A null account yields null. Otherwise the account is trimmed before its length is
        // checked.
        if (null != accNo) {
            //去除首尾空格
            String trimmedAccNo = accNo.trim();
            // Examples: a 19-character account is kept. A 21-character account loses its first two
            // characters and becomes 19. A 17-character account keeps its last 15. A 12-character
            // account stays 12, because shorter values are not padded.
            if (trimmedAccNo.length() == 19) {
                retAccNo = trimmedAccNo;
            } else if (trimmedAccNo.length() == 21) {
                retAccNo = trimmedAccNo.substring(2);
            } else {
                retAccNo = getLastNString(trimmedAccNo, 15);
            }
        }
        return retAccNo;
    }

    /**
     * Returns the last count characters, or the whole string when its length is at most count. A
     * null accNo throws.
     */
    private static String getLastNString(String accNo, int count) {
        String str = accNo;
        if (accNo.length() > count) {
            int i = accNo.length() - count;
            str = accNo.substring(i);
        }
        return str;
    }

    /**
     * 查询交易明细表中该回单所对应的交易流水
     *
     * @param accNo         银行帐号
     * @param bankVersionId 银行版本id
     * @param transDate     交易日期
     * @return 以回单号为key的交易明细
     */
    public Map<String, DetailInfo> selectDetailNoByAccNoAndTransDate(String accNo
            , String bankVersionId
            , LocalDate transDate) {

        DetailInfoRepository detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        // Like the task lookup, this passes transDate as both range ends, so only details from
        // that single day are returned.
        List<DetailInfo> detailInfoList = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId
                , transDate
                , transDate);
        Map<String, DetailInfo> detailInfoMap = Maps.newHashMapWithExpectedSize(detailInfoList.size());
        // Keyed by the detail's receipt number. When two details share a receipt number, the later
        // one in the list replaces the earlier, so a receipt can match only that one.
        detailInfoList.forEach(o -> detailInfoMap.put(o.getReceiptNo(), o));
        return detailInfoMap;


    }
}
