/*
 * Finds sync records for a tenant and account within an inclusive date range by querying the
 * aqap_detail_sync_record entity through QueryServiceHelper.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.DetailSyncRecord;

import org.springframework.stereotype.Component;

/**
 * 交易明细同步记录：账号某日的交易明细已同步时有记录
 */
@Component
public class DetailSyncRecordRepository {

    private static final String ENTITY_NAME = "aqap_detail_sync_record";

    /**
     * 同步日期区间（含两端）内的同步记录
     */
    public List<DetailSyncRecord> findByCustomIDAndAccNoAndSyncDateBetween(String customId, String accNo,
                                                                          LocalDate startDate, LocalDate endDate) {
        // Placeholders bind in order: customId, accNo, then start and end dates converted from
        // LocalDate to Date.
        QFilter filter = QFilter.of("custom_id=? and acc_no=? and sync_date>=? and sync_date<=?",
                customId, accNo, LocalDateUtil.localDate2Date(startDate), LocalDateUtil.localDate2Date(endDate));
        // Only id is selected, and each matching row adds one new DetailSyncRecord with no fields
        // set; three rows in range give a list of three such objects, so the size carries the
        // answer.
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME, "id", filter.toArray());
        List<DetailSyncRecord> records = new ArrayList<>(16);
        // A null collection yields an empty list.
        if (collection != null) {
            for (int i = 0; i < collection.size(); i++) {
                records.add(new DetailSyncRecord());
            }
        }
        return records;
    }
}
