/*
 * Maps receipt download detail records between the platform's receipt_detail entity and
 * DownloadListDetail objects, and offers the save, update, delete and query operations on them.
 * Writes go through packDetailInfo, which copies every field onto a new or loaded DynamicObject
 * and resolves the bank login, bank version and account references through other Spring
 * repositories. Reads build QFilter conditions, load DynamicObjects with SELECT_ALL_PROPERTIES and
 * convert each one through toReceiptDownloadListDetailInfo. Numeric flags such as status,
 * upload_flag, match_flag and refid are stored as strings, so both directions convert them, and
 * query parameters for them are passed as strings.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.data.Page;
import kd.ebg.receipt.common.model.data.PageImpl;
import kd.ebg.receipt.common.model.data.Pageable;
import kd.ebg.receipt.common.model.data.Sort;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Component;

@Component
public class DownloadListDetailRepository {

    /**
     * Entity name used for every load, save and delete here except three methods that spell the
     * same name out literally.
     */
    private final static String DETAILINFO_ENTITY = "receipt_detail";

    /**
     * Fields fetched by every load; the reference fields are read through their number property,
     * which is the form toReceiptDownloadListDetailInfo reads back, so a field added to the
     * conversion must also be added here or it comes back unloaded.
     */
    private final static String SELECT_ALL_PROPERTIES = "bank_version.number,bank_login.number,acc_no.number,bank_file_path,file_name,upload_file_name,file_link,custom_id,complete_time,upload_time,detail_no,match_flag,detail_id,md5,query_flag,refid,upload_flag,upload_redo,upload_exp_msg,exp_msg,trans_date,status,modifytime,createtime,ofd_json,match_is_defect,match_defect_desc";

    /**
     * Packs with a null target so a fresh object with a new createtime is built and no id is set,
     * then converts the first saved element back so the caller gets the stored values, including
     * the generated id.
     */
    public DownloadListDetail save(DownloadListDetail downloadListDetail) {
        DynamicObject dynamicObject = packDetailInfo(null, downloadListDetail);
        DynamicObject[] resultArray = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return toReceiptDownloadListDetailInfo(resultArray[0]);
    }

    /**
     * Loads the current row first so packDetailInfo overwrites an existing object, carrying the id
     * over, rather than building a new one.
     */
    public void update(DownloadListDetail downloadListDetail) {
        DynamicObject dynamicObject = findOneById(downloadListDetail.getId());
        //新的值传递给对象
        dynamicObject = packDetailInfo(dynamicObject, downloadListDetail);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Writes an already loaded or modified DynamicObject as is, with no field mapping or reference
     * lookup.
     */
    public void update(DynamicObject dynamicObject) {
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Does one load per detail but a single batch update at the end, so n details cost n loads, n
     * packings with their reference lookups, and one update call.
     */
    public void updateAll(List<DownloadListDetail> downloadListDetails) {
        DynamicObject[] dynamicObjects = new DynamicObject[downloadListDetails.size()];
        for (int i = 0; i < downloadListDetails.size(); i++) {
            DownloadListDetail detail = downloadListDetails.get(i);
            DynamicObject dynamicObject = findOneById(detail.getId());
            //新的值传递给对象
            dynamicObject = packDetailInfo(dynamicObject, detail);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * A null id is ignored rather than passed to the filter.
     */
    public void deleteById(Long id) {
        if (null != id) {
            QFilter filter = QFilter.of("id=?", id);
            DeleteServiceHelper.delete(DETAILINFO_ENTITY, filter.toArray());
        }
    }

    /**
     * Deletes by primary key through the entity type instead of a filter; null or empty lists
     * return before the metadata lookup.
     */
    public void deleteAllByIds(List<Long> ids) {
        if (ids == null || ids.size() == 0) return;
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(DETAILINFO_ENTITY);
        DeleteServiceHelper.delete(dt, ids.toArray());
    }

    /**
     * Has an empty body, so calling it leaves the stored row untouched.
     */
    public void delete(DownloadListDetail downloadListDetail) {

    }

    /**
     * Same lookup as findOneById(long) but takes a Long, built with the three-argument QFilter
     * form.
     */
    public DynamicObject selectById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject item = BusinessDataServiceHelper.loadSingle(DownloadListDetailRepository.DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return item;
    }

    /**
     * refid and upload_flag are string fields, so both values are converted to text before
     * filtering; uploadFlag must be non-null because toString is called on it.
     */
    public DynamicObject[] findByTaskIdAndUploadFlag(long taskId, Long uploadFlag) {
        QFilter filter = QFilter.of("refid=? and upload_flag = ?", String.valueOf(taskId), uploadFlag.toString());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObjects;
    }

    /**
     * Null or empty input returns at once; otherwise every detail is packed as new and saved in
     * one batch, and the saved objects are not returned.
     */
    public void saveAll(List<DownloadListDetail> downloadListDetail) {
        if (downloadListDetail == null || downloadListDetail.size() == 0) return;
        DynamicObject[] dynamicObjects = new DynamicObject[downloadListDetail.size()];
        for (int i = 0; i < downloadListDetail.size(); i++) {
            DownloadListDetail detail = downloadListDetail.get(i);
            DynamicObject dynamicObject = packDetailInfo(null, detail);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Returns null when no row has the id, since loadSingle then gives null to the check below.
     */
    public DownloadListDetail findById(long id) {
        DynamicObject download = findOneById(id);
        if (download != null) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(download);
            return downloadListDetail;
        }
        return null;
    }

    /**
     * Returns the raw DynamicObject, which the update methods change and write back.
     */
    public DynamicObject findOneById(long id) {
        QFilter filter = QFilter.of("id=?", id);
        DynamicObject item = BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return item;
    }

    /**
     * The refid value is concatenated into the filter text in quotes, matching the string form the
     * field is stored in; refid must be non-null.
     */
    public List<DownloadListDetail> findByRefid(Long refid) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid='" + refid.toString() + "'");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Returns an empty list for a null or empty refid list, which also keeps packInOfStrByList
     * from producing an empty in clause; the refid in clause and the account number filter are
     * applied together.
     */
    public List<DownloadListDetail> findByRefidInAndAccNo(List<Long> refid, String accNo) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) return downloadListDetails;
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter filter1 = QFilter.of("acc_no.number=?", accNo);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filter1});

        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }

        return downloadListDetails;
    }

    /**
     * Same as findByRefidInAndAccNo without the account filter; empty input returns an empty list
     * before any query.
     */
    public List<DownloadListDetail> findByRefids(List<Long> refid) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) return downloadListDetails;
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});

        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }

        return downloadListDetails;
    }

    /**
     * Loads one page of details for the refids and account, sorted as the Pageable says, and
     * counts all matching rows for the page total; pageRequest and its Sort must be non-null
     * because both are read before the empty refid check.
     */
    public Page<DownloadListDetail> findByRefidInAndAccNoPage(List<Long> refid, String accNo,
                                                              Pageable pageRequest) {
        Page<DownloadListDetail> downloadListDetailPage = new PageImpl<>();
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);

        int page = pageRequest.getPageNumber();
        int pageSize = pageRequest.getPageSize();
        StringBuilder orderBy = new StringBuilder();
        Sort sort = pageRequest.getSort();
        List<Sort.Order> orders = sort.toList();

        // An empty refid list returns the empty PageImpl created above, without a query.
        if (refid == null || refid.size() == 0) return downloadListDetailPage;
        // Builds a comma-separated order clause with no trailing comma: orders trans_date
        // ascending then id descending give "trans_date asc,id desc"; no orders give an empty
        // string.
        for (int i = 0; i < orders.size(); i++) {
            if (i == orders.size() - 1) {
                if (orders.get(i).getDirection().isAscending()) {
                    orderBy.append(orders.get(i).getProperty()).append(" asc");
                } else {
                    orderBy.append(orders.get(i).getProperty()).append(" desc");
                }
            } else {
                if (orders.get(i).getDirection().isAscending()) {
                    orderBy.append(orders.get(i).getProperty()).append(" asc,");
                } else {
                    orderBy.append(orders.get(i).getProperty()).append(" desc,");
                }
            }
        }

        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter filter1 = QFilter.of("acc_no.number=?", accNo);
        // The page number and size go straight to the platform load, which applies the paging.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filter1},
                orderBy.toString(), page, pageSize);
        // total count uses the same conditions as the page query
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), DETAILINFO_ENTITY, "id", new QFilter[]{filter, filter1}, "");
        // The try/finally closes the count DataSet whether or not conversion throws.
        try {
            // When the load returns null, the empty PageImpl is returned and no count is taken.
            if (dynamicObjects != null) {
                for (DynamicObject detail : dynamicObjects) {
                    DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
                    downloadListDetails.add(downloadListDetail);
                }
                // Counts the id column over the unpaged query, so the total covers all matching
                // rows, not just this page.
                long total = ds.count("id", false);
                downloadListDetailPage = new PageImpl<>(downloadListDetails, pageRequest, total);
            }
        } finally {
            ds.close();
        }
        return downloadListDetailPage;
    }


    /**
     * Returns details whose status equals the FINISH id and whose upload flag is any of the given
     * values; both are compared as strings, and uploadFlags must be non-null.
     */
    public List<DownloadListDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("status=?", String.valueOf(TaskStatusEnum.FINISH.getId()));
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(packInOfStrByList("upload_flag", uploads));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filter1});
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }


    /**
     * Builds an in clause with each value quoted: field "refid" and values 1 and 2 give "refid in
     * ('1','2')". An empty list gives "refid in ()", so several callers return early on empty
     * input before calling this. Values are inserted as given.
     */
    public String packInOfStrByList(String filed, List<String> arrayList) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filed).append(" in (");
        for (int i = 0; i < arrayList.size(); i++) {
            String str = arrayList.get(i);
            stringBuilder.append("'");
            stringBuilder.append(str);
            stringBuilder.append("'");
            if (i < arrayList.size() - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Filters on one refid, given as text, and an upload flag in the list; each flag is turned
     * into a string to match the stored form.
     */
    public List<DownloadListDetail> selectByRefidAndUploadFlag(String refid, List<Integer> uploadFlags) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=?", refid);
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(packInOfStrByList("upload_flag", uploads));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filter1});
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Status is converted to text because the field holds strings; a null status becomes the text
     * null through String.valueOf.
     */
    public List<DownloadListDetail> findByRefidAndStatus(String refid, Integer status) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=? and status=?", refid, String.valueOf(status));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;

    }

    /**
     * Matches all four keys; the bank version and login are compared through their number
     * property, the same values the conversion stores as bankVersionId and bankLoginId.
     */
    public List<DownloadListDetail> findByCustomIdAndBankVersionAndBankLoginIdAndTransDate(String customId, String bankVersionId, String bankLoginId, LocalDate transDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and " +
                "bank_login.number=? and trans_date=?", customId, bankVersionId, bankLoginId, transDate);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Converts refids to strings for the in clause and status to text for an equality filter;
     * refids must be non-null.
     */
    public List<DownloadListDetail> findByRefidInAndStatus(List<Long> refids, Integer status) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        List<String> refidList = refids.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter filter2 = new QFilter("status", "=", String.valueOf(status));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("receipt_detail", SELECT_ALL_PROPERTIES, new QFilter[]{filter1, filter2});
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Returns null when no row matches, because loadSingle then yields null and the conversion
     * returns null for it; refid must be non-null.
     */
    public DownloadListDetail findByRefidAndFileName(Long refid, String file_name) {
        QFilter filter = QFilter.of("refid=? and file_name=?", refid.toString(), file_name);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("receipt_detail", SELECT_ALL_PROPERTIES, filter.toArray());
        DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(dynamicObject);
        return downloadListDetail;
    }

    /**
     * Matches a single transaction date together with customer id and bank version number.
     */
    public List<DownloadListDetail> findByCustomIdAndBankVersionAndTransDate(String customId, String bankVersion, LocalDate transDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date=?", customId, bankVersion, transDate);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }


    /**
     * Both date bounds are inclusive, so equal start and end dates select one day.
     */
    public List<DownloadListDetail> findByCustomIdAndBankVersionAndBetweenTransDate(String customId, String bankVersion, LocalDate startTransDate, LocalDate endTransDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date >=? and trans_date <= ?", customId, bankVersion, startTransDate, endTransDate);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Uses the same inclusive date range filter as
     * findByCustomIdAndBankVersionAndBetweenTransDate, with no sort passed to the load.
     */
    public List<DownloadListDetail> findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String customId, String bankVersion, LocalDate startDate, LocalDate endDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date>=? and trans_date<=?", customId, bankVersion, startDate, endDate);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * refid and status are turned into strings for the filter; both must be non-null because
     * toString is called on them.
     */
    public List<DownloadListDetail> findByRefidAndFileNameAndStatus(Long refid, String file_name, Integer t_status) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=? and file_name=? and status=?", refid.toString(), file_name, t_status.toString());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Matches on file name and status across all refids; t_status must be non-null.
     */
    public List<DownloadListDetail> findByFileNameAndStatus(String file_name, Integer t_status) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("file_name=? and status=?", file_name, t_status.toString());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject detail : dynamicObjects) {
            DownloadListDetail downloadListDetail = toReceiptDownloadListDetailInfo(detail);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Returns null for null input, which lets loadSingle callers pass a missing row straight
     * through.
     */
    private DownloadListDetail toReceiptDownloadListDetailInfo(DynamicObject dynamicObject) {
        if (dynamicObject == null) return null;
        DownloadListDetail info = new DownloadListDetail();
        //指定字段赋值
        info.setId(dynamicObject.getLong("id"));
        info.setAccNo(dynamicObject.getString("acc_no.number"));
        info.setBankLoginId(dynamicObject.getString("bank_login.number"));
        info.setBankVersionId(dynamicObject.getString("bank_version.number"));
        info.setBankFilePath(dynamicObject.getString("bank_file_path"));
        info.setFileName(dynamicObject.getString("file_name"));
        info.setUploadFileName(dynamicObject.getString("upload_file_name"));
        info.setFileLink(dynamicObject.getString("file_link"));
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setDetailNo(dynamicObject.getString("detail_no"));
        info.setDetailId(dynamicObject.getString("detail_id"));
        info.setOfdJson(dynamicObject.getString("ofd_json"));
        info.setMatch_is_defect(dynamicObject.getString("match_is_defect"));
        info.setMatch_defect_desc(dynamicObject.getString("match_defect_desc"));
        info.setMd5(dynamicObject.getString("md5"));
        info.setUploadExpMsg(dynamicObject.getString("upload_exp_msg"));
        info.setExpmsg(dynamicObject.getString("exp_msg"));
        //复杂类型字段赋值，注意不要忘了判空
        info.setCompleteTime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("complete_time")));
        info.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
        info.setRefid(dynamicObject.getLong("refid"));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
        // The four flag fields are stored as strings; null or empty text leaves the Integer unset,
        // and other text is parsed with Integer.parseInt, which throws NumberFormatException for
        // non-numeric text.
        String matchFlag = dynamicObject.getString("match_flag");
        if (!EBGStringUtils.isEmpty(matchFlag)) {
            info.setMatchFlag(Integer.parseInt(matchFlag));
        }
        String status = dynamicObject.getString("status");
        if (!EBGStringUtils.isEmpty(status)) {
            info.setStatus(Integer.parseInt(status));
        }
        String uploadFlag = dynamicObject.getString("upload_flag");
        if (!EBGStringUtils.isEmpty(uploadFlag)) {
            info.setUploadFlag(Integer.parseInt(uploadFlag));
        }
        String redo = dynamicObject.getString("upload_redo");
        if (!EBGStringUtils.isEmpty(redo)) {
            info.setUploadRedo(Integer.parseInt(redo));
        }
        return info;
    }

    /**
     * With a null target it creates a new entity object and stamps createtime; with a loaded one
     * it keeps the row's createtime and restores the id. Either way modifytime is set to now.
     */
    private DynamicObject packDetailInfo(DynamicObject dynamicObject, DownloadListDetail info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(DETAILINFO_ENTITY);
            dynamicObject.set("createtime", new Date());
        } else {
            dynamicObject.set("id", info.getId());//因为存在修改与新增，所以新增不能赋值id字段
        }
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(info.getCompleteTime()));
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("exp_msg", info.getExpmsg());
        //指定字段赋值，赋值时不用管主键字段，也不用管创建时间和修改时间，其余字段乖乖赋值
        dynamicObject.set("bank_file_path", info.getBankFilePath());
        dynamicObject.set("file_name", info.getFileName());
        dynamicObject.set("upload_file_name", info.getUploadFileName());
        dynamicObject.set("file_link", info.getFileLink());
        dynamicObject.set("custom_id", info.getCustomNo());
        dynamicObject.set("detail_no", info.getDetailNo());
        // match_flag, refid, upload_flag and status are written with toString, so each must be
        // non-null in the DownloadListDetail or packing throws NullPointerException.
        dynamicObject.set("match_flag", info.getMatchFlag().toString());
        dynamicObject.set("detail_id", info.getDetailId());
        dynamicObject.set("md5", info.getMd5());
        dynamicObject.set("query_flag", info.getQueryFlag());
        dynamicObject.set("refid", info.getRefid().toString());
        dynamicObject.set("upload_flag", info.getUploadFlag().toString());
        dynamicObject.set("upload_redo", info.getUploadRedo());
        dynamicObject.set("upload_exp_msg", info.getUploadExpMsg());
        dynamicObject.set("exp_msg", info.getExpmsg());
        Date transDate = LocalDateUtil.localDate2Date(info.getTransDate());
        dynamicObject.set("trans_date", transDate);
        dynamicObject.set("status", info.getStatus().toString());
        dynamicObject.set("ofd_json", info.getOfdJson());
        dynamicObject.set("match_is_defect", info.getMatch_is_defect());
        dynamicObject.set("match_defect_desc", info.getMatch_defect_desc());

        //关键是此处，如何set一个特别的字段
        BankLoginRepository bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);
        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(info.getBankLoginId());
        bankLoginKey.setCustomId(info.getCustomNo());
        DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(bankLoginKey);
        dynamicObject.set("bank_login", bankLogin);

        // Bank version is looked up by version id only.
        BankVersionRepository bankVersionRepository = SpringContextUtil.getBean(BankVersionRepository.class);
        DynamicObject bankVersion = bankVersionRepository.loadDynamicObjectByBankVersionID(info.getBankVersionId());
        dynamicObject.set("bank_version", bankVersion);

        BankAcntRepository bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
        DynamicObject bankAcct = bankAcntRepository.findDataByAccNoAndCustomId(info.getAccNo(), info.getCustomNo());
        // Each packing makes three lookups, so batch saves and updates repeat them for every
        // detail.
        dynamicObject.set("acc_no", bankAcct);
        return dynamicObject;
    }

    /**
     * Loads every row whose custom_id equals accountID, rewrites custom_id in memory, and writes
     * them back in one batch; no other fields or references are touched, and no matching rows
     * means an empty update.
     */
    public void update(String accountID, String newAccountID) {
        DynamicObject[] dynamicObject = findOneById(accountID);

        for (DynamicObject dynamicObject1 : dynamicObject) {
            dynamicObject1.set("custom_id", newAccountID);
        }

        SaveServiceHelper.update(dynamicObject);


    }


    /**
     * Despite the name, this filters on custom_id and can return many rows.
     */
    public DynamicObject[] findOneById(String customID) {
        QFilter filter = QFilter.of("custom_id=?", customID);
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObject;
    }

    /**
     * Looks up by detail_no; loadSingle yields null when nothing matches.
     */
    public DynamicObject selectByReceiptNo(String receiptNo) {
        QFilter filter = new QFilter("detail_no", "=", receiptNo);
        DynamicObject item = BusinessDataServiceHelper.loadSingle(DownloadListDetailRepository.DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return item;
    }


}
