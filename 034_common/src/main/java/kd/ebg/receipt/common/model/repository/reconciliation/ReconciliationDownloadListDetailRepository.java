/*
 * Maps reconciliation detail records between the ReconciliationDetail model and rows of the
 * reconciliation_detail entity, and offers create, update, delete and filtered or paged queries
 * over them. Each read loads DynamicObjects through BusinessDataServiceHelper with one fixed field
 * list and turns each row into a model through toReconciliationDetail. Each write goes the other
 * way through packDetailInfo, which also resolves the bank login, bank version and, for some bank
 * versions, the account, as referenced objects. Task id (refid), status and upload flag are stored
 * as text, so every query turns these numbers into strings before comparing them. Several finders
 * build an SQL-style "in" clause through packInOfStrByList.
 */
package kd.ebg.receipt.common.model.repository.reconciliation;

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
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.data.Page;
import kd.ebg.receipt.common.model.data.PageImpl;
import kd.ebg.receipt.common.model.data.Pageable;
import kd.ebg.receipt.common.model.data.Sort;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Component;

/**
 * Spring singleton holding no mutable state; every method works only on its arguments and the
 * entity store.
 */
@Component
public class ReconciliationDownloadListDetailRepository {

    /**
     * Entity name used by every load, save and delete here.
     */
    private static final String DETAILINFO_ENTITY = "reconciliation_detail";

    /**
     * Fields loaded by every query; the dotted names (bank_version.number, bank_login.number,
     * acc_no.number) pull the number of each referenced object, which toReconciliationDetail reads
     * back as plain ids.
     */
    private static final String SELECT_ALL_PROPERTIES = "bank_version.number,bank_login.number,acc_no.number," +
            "bank_file_path,file_name,upload_file_name,file_link,custom_id,complete_time,upload_time," +
            "refid,upload_flag,upload_redo,upload_exp_msg,exp_msg,trans_date,status,modifytime,createtime,reconciliation_no," +
            "year_month,protocol_no,feed_result"
            ;

    /**
     * Builds a fresh object (packDetailInfo with null sets createtime), saves it, and converts the
     * first returned element back, so the result carries the id the store assigned.
     */
    public ReconciliationDetail save(ReconciliationDetail detail) {
        DynamicObject dynamicObject = packDetailInfo(null, detail);
        DynamicObject[] resultArray = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return toReconciliationDetail(resultArray[0]);
    }

    /**
     * Loads the stored row by id first so packDetailInfo overwrites fields on the persisted
     * object. If no row has that id, packDetailInfo receives null and builds a fresh object
     * instead.
     */
    public void update(ReconciliationDetail reconciliationDetail) {
        DynamicObject dynamicObject = findOneById(reconciliationDetail.getId());
        dynamicObject = packDetailInfo(dynamicObject, reconciliationDetail);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Issues one load per detail to fetch its current row, then writes all of them in a single
     * batch update; an empty list reaches the update as an empty array.
     */
    public void updateAll(List<ReconciliationDetail> details) {
        DynamicObject[] dynamicObjects = new DynamicObject[details.size()];
        for (int i = 0; i < details.size(); i++) {
            ReconciliationDetail detail = details.get(i);
            DynamicObject dynamicObject = findOneById(detail.getId());
            dynamicObject = packDetailInfo(dynamicObject, detail);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * A null id is ignored; otherwise every row whose id matches is deleted.
     */
    public void deleteById(Long id) {
        if (id != null) {
            QFilter filter = QFilter.of("id=?", id);
            DeleteServiceHelper.delete(DETAILINFO_ENTITY, filter.toArray());
        }
    }

    /**
     * Deletes by primary key through the entity's metadata type; null or empty lists return before
     * any store call.
     */
    public void deleteAllByIds(List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(DETAILINFO_ENTITY);
        DeleteServiceHelper.delete(dt, ids.toArray());
    }

    /**
     * Has an empty body and does nothing.
     */
    public void delete(ReconciliationDetail reconciliationDetail) {
    }

    /**
     * Same lookup as findOneById(long), built with the QFilter constructor; returns the raw row,
     * or null when nothing matches.
     */
    public DynamicObject selectById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
    }

    /**
     * Both values are turned into strings because refid and upload_flag are stored as text;
     * uploadFlag must be non-null or toString throws.
     */
    public DynamicObject[] findByTaskIdAndUploadFlag(long taskId,Long uploadFlag) {
        QFilter filter = QFilter.of("refid=? and upload_flag = ?", String.valueOf(taskId),uploadFlag.toString());
        return BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
    }

    /**
     * Returns early on null or empty input; otherwise packs each detail as a new object and saves
     * all of them in one batch, without returning the saved rows.
     */
    public void saveAll(List<ReconciliationDetail> details) {
        if (details == null || details.size() == 0) {
            return;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[details.size()];
        for (int i = 0; i < details.size(); i++) {
            ReconciliationDetail detail = details.get(i);
            DynamicObject dynamicObject = packDetailInfo(null, detail);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Converts the row for id into a model, or returns null when no row exists.
     */
    public ReconciliationDetail findById(long id) {
        DynamicObject dynamicObject = findOneById(id);
        if(dynamicObject !=null) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            return reconciliationDetail;
        }else{
            return null;
        }
    }

    /**
     * Raw single-row load by primary key, shared by update, updateAll and findById.
     */
    public DynamicObject findOneById(long id){
        QFilter filter = QFilter.of("id=?", id);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObject;
    }

    /**
     * refid must be non-null; it is written into the filter as a quoted string because refid is
     * stored as text.
     */
    public List<ReconciliationDetail> findByRefid(Long refid) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=\'" + refid.toString() + "\'");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * @param refid   任务id
     * @param accNo 银行账号
     */
    public List<ReconciliationDetail> findByRefidInAndAccNo(List<Long> refid,String accNo) {
        // Returns an empty list at once for null or empty refids, so packInOfStrByList never gets
        // an empty list here.
        List<ReconciliationDetail> details = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) {
            return details;
        }
        // Task ids become strings to match the text refid column, e.g. [10, 20] gives the clause
        // refid in ('10','20').
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter[] qFilters;
        // The account filter is added only when accNo is non-empty; it matches on the number of
        // the referenced account.
        if(StringUtils.isNotEmpty(accNo)){
            QFilter filter1 = QFilter.of("acc_no.number=?", accNo);
             qFilters = new QFilter[]{filter,filter1};
        }else{
            qFilters = new QFilter[]{filter};
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, qFilters);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * @param refid   任务id
     * @param protocolNo 协议号
     */
    public List<ReconciliationDetail> findByRefidsAndProtocolNo(List<Long> refid,String protocolNo) {
        // Same shape as findByRefidInAndAccNo, except the optional second filter compares
        // protocol_no directly.
        List<ReconciliationDetail> details = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) {
            return details;
        }
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter[] qFilters = {filter};
        if(StringUtils.isNotEmpty(protocolNo)){
            QFilter filter1 = QFilter.of("protocol_no=?", protocolNo);
            qFilters = new QFilter[]{filter,filter1};
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, qFilters);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }



    /**
     * @param refid   任务id
     */
    public List<ReconciliationDetail> findByRefids(List<Long> refid) {
        // Returns every row whose refid is in the list; null or empty input gives an empty list
        // without a query.
        List<ReconciliationDetail> details = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) {
            return details;
        }
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * @param refid   任务id
     * @param accNo 银行账号
     */
    public Page<ReconciliationDetail> findByRefidInAndAccNoPage(List<Long> refid,String accNo,Pageable pageRequest) {
        // Returns an empty PageImpl for null or empty refids; pageRequest and its sort must still
        // be non-null, because they are read before that check.
        Page<ReconciliationDetail> resultPage = new PageImpl<>();
        List<ReconciliationDetail> details = new ArrayList<>(16);
        int page = pageRequest.getPageNumber();
        int pageSize = pageRequest.getPageSize();
        StringBuilder orderBy = new StringBuilder();
        Sort sort = pageRequest.getSort();
        List<Sort.Order> orders = sort.toList();
        if (refid == null || refid.size() == 0) {
            return resultPage;
        }
        // Joins the sort orders into an order-by string with commas only between entries; e.g.
        // orders (trans_date ascending, id descending) give "trans_date asc,id desc". With no
        // orders the string is empty and no ordering is requested.
        for (int i = 0; i < orders.size(); i++) {
            if(i == orders.size()-1){
                if(orders.get(i).getDirection().isAscending()){
                    orderBy.append(orders.get(i).getProperty()).append(" asc");
                }else{
                    orderBy.append(orders.get(i).getProperty()).append(" desc");
                }
            }else{
                if(orders.get(i).getDirection().isAscending()){
                    orderBy.append(orders.get(i).getProperty()).append(" asc,");
                }else{
                    orderBy.append(orders.get(i).getProperty()).append(" desc,");
                }
            }
        }

        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter[] qFilters = null;
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        if(StringUtils.isNotEmpty(accNo)){
            QFilter filter1 = QFilter.of("acc_no.number=?", accNo);
            qFilters= new QFilter[]{filter,filter1};
        }else{
            qFilters = new QFilter[]{filter};
        }
        // Loads only the requested page of rows, using the page number and size from pageRequest.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, qFilters,
                orderBy.toString(), page, pageSize);
        // Runs a second, unpaged query over the same filters that selects only id, so its row
        // count gives the total number of matches for the page.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), DETAILINFO_ENTITY,
                "id", qFilters, "");
        // When the load returns null, the empty PageImpl created above is returned. The DataSet is
        // closed on both paths.
        if(dynamicObjects!=null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
                details.add(reconciliationDetail);
            }
            // Counts id values over the whole filtered set; this total, not the page size, goes to
            // the PageImpl.
            long total = ds.count("id",false);
            resultPage = new PageImpl<>(details,pageRequest,total);
        }
        ds.close();
        return resultPage;
    }

    /**
     * Paged query like findByRefidInAndAccNoPage, but the filters are collected in a list so accNo
     * and protocolNo can each be added or left out independently; the refid filter is always
     * first.
     */
    public Page<ReconciliationDetail> findByRefidInAndAccNoAndProtocolNoPage(List<Long> refid,String accNo,String protocolNo,Pageable pageRequest) {
        Page<ReconciliationDetail> resultPage = new PageImpl<>();
        List<ReconciliationDetail> details = new ArrayList<>(16);
        int page = pageRequest.getPageNumber();
        int pageSize = pageRequest.getPageSize();
        StringBuilder orderBy = new StringBuilder();
        Sort sort = pageRequest.getSort();
        List<Sort.Order> orders = sort.toList();
        if (refid == null || refid.size() == 0) {
            return resultPage;
        }
        for (int i = 0; i < orders.size(); i++) {
            if(i == orders.size()-1){
                if(orders.get(i).getDirection().isAscending()){
                    orderBy.append(orders.get(i).getProperty()).append(" asc");
                }else{
                    orderBy.append(orders.get(i).getProperty()).append(" desc");
                }
            }else{
                if(orders.get(i).getDirection().isAscending()){
                    orderBy.append(orders.get(i).getProperty()).append(" asc,");
                }else{
                    orderBy.append(orders.get(i).getProperty()).append(" desc,");
                }
            }
        }

        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter[] qFilters = null;
        // Sized for at most three filters: refid, account and protocol.
        List<QFilter> qFilterList = new ArrayList<>(3);
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        qFilterList.add(filter);
        if(StringUtils.isNotEmpty(accNo)){
            QFilter filter1 = QFilter.of("acc_no.number=?", accNo);
            qFilterList.add(filter1);
        }
        if(StringUtils.isNotEmpty(protocolNo)){
            QFilter filter1 = QFilter.of("protocol_no=?", protocolNo);
            qFilterList.add(filter1);
        }
        qFilters=qFilterList.toArray(new QFilter[qFilterList.size()]);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, qFilters,
                orderBy.toString(), page, pageSize);
        // The count query reuses the same filter array, so the total matches exactly the rows the
        // paged load would cover across all pages.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), DETAILINFO_ENTITY,
                "id", qFilters, "");
        if(dynamicObjects!=null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
                details.add(reconciliationDetail);
            }
            long total = ds.count("id",false);
            resultPage = new PageImpl<>(details,pageRequest,total);
        }
        ds.close();
        return resultPage;
    }

    /**
     * Only finished rows are returned: status must equal the id of TaskStatusEnum.FINISH, as text,
     * and upload_flag must be one of the given flags. uploadFlags must be non-null.
     */
    public List<ReconciliationDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("status=?", String.valueOf(TaskStatusEnum.FINISH.getId()));
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(packInOfStrByList("upload_flag", uploads));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filter1});
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * Builds a text "in" clause with each value in single quotes; e.g. ("upload_flag", ["1","2"])
     * gives upload_flag in ('1','2'). Values are inserted as given, and an empty list gives "field
     * in ()".
     */
    public String packInOfStrByList(String filed, List<String> arrayList) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filed).append(" in (");
        for (int i = 0; i < arrayList.size(); i++) {
            String str = arrayList.get(i);
            stringBuilder.append("\'");
            stringBuilder.append(str);
            stringBuilder.append("\'");
            // The comma goes only between values, so the last value is followed by the closing
            // parenthesis.
            if (i < arrayList.size() - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Here refid is already a string and is matched exactly, combined with an "in" filter on the
     * given upload flags.
     */
    public List<ReconciliationDetail> selectByRefidAndUploadFlag(String refid, List<Integer> uploadFlags) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=?", refid);
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(packInOfStrByList("upload_flag", uploads));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter, filter1});
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * status is turned into text to match the stored column; a null status becomes the text
     * "null".
     */
    public List<ReconciliationDetail> findByRefidAndStatus(String refid, Integer status) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=? and status=?", refid, String.valueOf(status));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * Matches on the numbers of the referenced bank version and bank login plus the exact
     * trans_date; all four conditions must hold.
     */
    public List<ReconciliationDetail> findByCustomIdAndBankVersionAndBankLoginIdAndTransDate(String customId, String bankVersionId, String bankLoginId, LocalDate transDate) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and bank_login.number=? and trans_date=?", customId, bankVersionId, bankLoginId, transDate);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * refids must be non-null; it is turned into a quoted "in" clause and combined with an exact
     * status match.
     */
    public List<ReconciliationDetail> findByRefidInAndStatus(List<Long> refids, Integer status) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        List<String> refidList = refids.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter filter2 = new QFilter("status", "=", String.valueOf(status));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter1, filter2});
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * Returns every detail with this reconciliation number, in the store's load order.
     */
    public List<ReconciliationDetail> findByReconciliationNo(String reconciliationNo) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter2 = new QFilter("reconciliation_no", "=", reconciliationNo);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter2});
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * Returns the single matching detail, or null when no row matches, because
     * toReconciliationDetail passes null through.
     */
    public ReconciliationDetail findByRefidAndFileName(Long refid, String file_name) {
        QFilter filter = QFilter.of("refid=? and file_name=?", refid.toString(), file_name);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
        return reconciliationDetail;
    }

    /**
     * 根据客户信息和交易日期查询对账明细信息
     *
     * @param customId    客户ID
     * @param bankVersion 客户的银行版本
     * @param transDate   交易日期
     * @return 查询到的对账明细信息
     */
    public List<ReconciliationDetail> findByCustomIdAndBankVersionAndTransDate(String customId, String bankVersion, LocalDate transDate) {
        // Matches a single transaction day for one customer and bank version number.
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date=?", customId, bankVersion, transDate);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * 根据客户信息和交易日期区间查询对账明细信息
     *
     * @param customId    客户ID
     * @param bankVersion 客户的银行版本
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @return 查询到的对账明细信息
     */
    public List<ReconciliationDetail> findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String customId, String bankVersion, LocalDate startDate, LocalDate endDate) {
        // Both date bounds are inclusive (>= and <=); no ordering is passed to the load.
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date>=? and trans_date<=?", customId, bankVersion, startDate, endDate);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * refid and t_status must be non-null because both are turned into strings with toString.
     */
    public List<ReconciliationDetail> findByRefidAndFileNameAndStatus(Long refid, String file_name, Integer t_status) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=? and file_name=? and status=?", refid.toString(), file_name, t_status.toString());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * Matches by file name and status text alone, so results may span several tasks.
     */
    public List<ReconciliationDetail> findByFileNameAndStatus(String file_name, Integer t_status) {
        List<ReconciliationDetail> details = new ArrayList<>(16);
        QFilter filter = QFilter.of("file_name=? and status=?", file_name, t_status.toString());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
            details.add(reconciliationDetail);
        }
        return details;
    }

    /**
     * Returns null for a null row so single-row finders can pass a missing result straight
     * through.
     */
    private ReconciliationDetail toReconciliationDetail(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        ReconciliationDetail info = new ReconciliationDetail();
        info.setId(dynamicObject.getLong("id"));
        info.setBankLoginId(dynamicObject.getString("bank_login.number"));
        info.setBankVersionId(dynamicObject.getString("bank_version.number"));
        // The account number is copied only for bank versions that RequestContextUtils flags as
        // reconciling by account, matching the condition under which packDetailInfo writes acc_no.
        if(RequestContextUtils.isAccNoOfReconciliationByBank(info.getBankVersionId())){
            info.setAccNo(dynamicObject.getString("acc_no.number"));
        }
        info.setBankFilePath(dynamicObject.getString("bank_file_path"));
        info.setFileName(dynamicObject.getString("file_name"));
        info.setUploadFileName(dynamicObject.getString("upload_file_name"));
        info.setFileLink(dynamicObject.getString("file_link"));
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setUploadExpMsg(dynamicObject.getString("upload_exp_msg"));
        info.setExpmsg(dynamicObject.getString("exp_msg"));
        // Stored Date values are converted to java.time types through LocalDateUtil.
        info.setCompleteTime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("complete_time")));
        info.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
        info.setRefid(dynamicObject.getLong("refid"));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
        // Status, upload flag and redo count are stored as text; an empty value leaves the model
        // field unset, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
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
       info.setReconciliationNo(dynamicObject.getString("reconciliation_no"));
       info.setYearMonth(dynamicObject.getString("year_month"));
       info.setReconciliationProtocolNo(dynamicObject.getString("protocol_no"));
       info.setFeedResult(dynamicObject.getString("feed_result"));
        return info;
    }

    /**
     * With a null row it creates a new one and stamps createtime; otherwise it keeps the loaded
     * row and sets its id from the model. modifytime is stamped with the current time on both
     * paths.
     */
    private DynamicObject packDetailInfo(DynamicObject dynamicObject, ReconciliationDetail info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(DETAILINFO_ENTITY);
            dynamicObject.set("createtime", new Date());
        } else {
            dynamicObject.set("id", info.getId());
        }
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(info.getCompleteTime()));
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("exp_msg", info.getExpmsg());
        dynamicObject.set("bank_file_path", info.getBankFilePath());
        dynamicObject.set("file_name", info.getFileName());
        dynamicObject.set("upload_file_name", info.getUploadFileName());
        dynamicObject.set("file_link", info.getFileLink());
        dynamicObject.set("custom_id", info.getCustomNo());
        // refid, upload_flag and status are written as text via toString, so each must be non-null
        // in the model or this throws NullPointerException.
        dynamicObject.set("refid", info.getRefid().toString());
        dynamicObject.set("upload_flag", info.getUploadFlag().toString());
        dynamicObject.set("upload_redo", info.getUploadRedo());
        dynamicObject.set("upload_exp_msg", info.getUploadExpMsg());
        dynamicObject.set("exp_msg", info.getExpmsg());
        Date transDate = LocalDateUtil.localDate2Date(info.getTransDate());
        dynamicObject.set("trans_date", transDate);
        dynamicObject.set("status", info.getStatus().toString());
        // year_month is derived only when a transaction date exists, as six digits in yyyyMM form:
        // four-digit year then two-digit month.
        if(info.getTransDate()!=null) {
            String yearMonth = LocalDateUtil.formatDate(info.getTransDate(), "yyyyMM");
            dynamicObject.set("year_month", yearMonth);
        }
        dynamicObject.set("reconciliation_no", info.getReconciliationNo());
        dynamicObject.set("protocol_no", info.getReconciliationProtocolNo());
        dynamicObject.set("feed_result", info.getFeedResult());
        // bank_login
        BankLoginRepository bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);
        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(info.getBankLoginId());
        bankLoginKey.setCustomId(info.getCustomNo());
        DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(bankLoginKey);
        dynamicObject.set("bank_login", bankLogin);
        // bank_version
        BankVersionRepository bankVersionRepository = SpringContextUtil.getBean(BankVersionRepository.class);
        // Bank version is resolved by its id through the repository and stored as a referenced
        // object.
        DynamicObject bankVersion = bankVersionRepository.loadDynamicObjectByBankVersionID(info.getBankVersionId());
        dynamicObject.set("bank_version", bankVersion);
        //acc_no
        if(RequestContextUtils.isAccNoOfReconciliationByBank(info.getBankVersionId())){
            BankAcntRepository bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
            DynamicObject bankAcct = bankAcntRepository.findDataByAccNoAndCustomId(info.getAccNo(),info.getCustomNo());
            dynamicObject.set("acc_no", bankAcct);
        }

        return dynamicObject;
    }

    /**
     * Moves every detail that has custom_id equal to accountID over to newAccountID, in one batch
     * update; no other fields change.
     */
    public void update(String accountID, String newAccountID) {
        DynamicObject[] dynamicObjects = findOneById(accountID);
        for(DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("custom_id", newAccountID);
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * Despite the parameter type, this loads every row whose custom_id equals the argument, not a
     * row by primary key; it can return several rows or none.
     */
    public DynamicObject[] findOneById(String customID){
        QFilter filter = QFilter.of("custom_id=?", customID);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return dynamicObjects;
    }
}
