/*
 * Loads transaction details from the aqap_bd_detailinfo entity through BusinessDataServiceHelper
 * and maps each row into a DetailInfo. One query filters on account number, bank version number
 * and an inclusive date range, and rows come back ordered by id.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.DetailInfo;

import org.springframework.stereotype.Component;

/**
 * 交易明细查询，回单按回单编号与交易明细匹配
 */
@Component
public class DetailInfoRepository {

    private static final String ENTITY_NAME = "aqap_bd_detailinfo";

    private static final String SELECT_PROPERTIES = "id,acc_no.number,bank_version.number,trans_date,receipt_no,json";

    /**
     * 账号在交易日期区间（含两端）内的交易明细
     */
    public List<DetailInfo> findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersionId,
                                                                          LocalDate startDate, LocalDate endDate) {
        // The ? placeholders bind in order: accNo, bankVersionId, then the start and end dates,
        // each converted from LocalDate to Date through LocalDateUtil; swapping arguments silently
        // changes the filter.
        QFilter filter = QFilter.of("acc_no.number=? and bank_version.number=? and trans_date>=? and trans_date<=?",
                accNo, bankVersionId, LocalDateUtil.localDate2Date(startDate), LocalDateUtil.localDate2Date(endDate));
        // Ordering by id keeps repeated calls returning rows in a stable order.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_PROPERTIES, filter.toArray(), "id");
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        // A null result gives an empty list rather than null, so callers can iterate without a
        // check.
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DetailInfo detailInfo = new DetailInfo();
                detailInfo.setId(dynamicObject.getString("id"));
                detailInfo.setAccNo(dynamicObject.getString("acc_no.number"));
                // trans_date arrives as a Date and is turned back into LocalDate through
                // LocalDateUtil.
                detailInfo.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
                detailInfo.setReceiptNo(dynamicObject.getString("receipt_no"));
                detailInfo.setJson(dynamicObject.getString("json"));
                detailInfos.add(detailInfo);
            }
        }
        return detailInfos;
    }
}
