/*
 * Shows receipt download statistics as one list row per transaction date in a chosen date range
 * for the current tenant. When opened with trans_date_start and trans_date_end custom params,
 * filterContainerInit pre-fills the date filter and the first list load uses those params. Later
 * loads read the range from the list's own filters instead. The range is checked against now, and
 * then a custom ListDataProvider pages through getCollection, which aggregates
 * receipt_download_task rows by date. The distinct-date total travels from getCollection through
 * the dataCount field and the page cache to getRealCount.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.util.CosmicDateUtil;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;

import org.eclipse.jetty.util.StringUtil;
import org.springframework.util.CollectionUtils;

public class ReceiptStatisticsByDatePlugin extends AbstractListPlugin {

    /**
     * Queried only to get a collection shaped with these statistics fields; the figures placed in
     * its rows come from ENTITY_KEY_RECEIPT_DOWNLOAD_TASK.
     */
    private static final String ENTITY_KEY = "receipt_stats_by_day";
    private static final String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";
    private BankVersionService bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
    /**
     * Holds the number of distinct dates in the range, which is the list's total row count;
     * getCollection writes it and getRealCount may overwrite it from the page cache.
     */
    private int dataCount = 0;

    //重写该方法，需求是回单汇总过来时，查询条件的时间列需要展示默认的条件
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // Only the trans_date column changes, and only when a start date was passed; the end param
        // is added as it is, so a start without an end gives [start, null].
        if (!CollectionUtils.isEmpty(paramMap)) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (fieldName.equals("trans_date")) {
                    if (paramMap.get("trans_date_start") != null) {
                        List<Object> defaultValues = new ArrayList<>(16);
                        defaultValues.add(paramMap.get("trans_date_start"));
                        defaultValues.add(paramMap.get("trans_date_end"));
                        commonFilterColumn.setDefaultValues(defaultValues);
                    }
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        BillList billList = (BillList) args.getSource();
        List<QFilter> qFilters = billList.getClientQueryFilterParameter().getQFilters();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        String startDateTime = "";
        String endDateTime = "";
        String customID = RequestContext.get().getTenantId();
        // The isFirstInit marker makes the custom params apply to the first load only; every later
        // load takes the range from the client filters.
        if (getPageCache().get("isFirstInit") == null && !CollectionUtils.isEmpty(paramMap)) {
            startDateTime = (String) paramMap.get("trans_date_start");
            endDateTime = (String) paramMap.get("trans_date_end");
            getPageCache().put("isFirstInit", "false");
        } else {
            for (QFilter filter : qFilters) {
                // The start comes from the filter's own value and the end from its first nested
                // filter; if several filters start with trans_date, the last one wins.
                if (filter.getProperty().startsWith("trans_date")) {
                    startDateTime = CosmicDateUtil.timeTranslate(filter.getValue());
                    endDateTime = CosmicDateUtil.timeTranslateBeforeDay(
                            filter.getNests(true).get(0).getFilter().getValue());
                }
            }
        }
        // Without both ends of the range the method returns without setting a custom provider.
        if (StringUtil.isBlank(startDateTime) || StringUtil.isBlank(endDateTime)) {
            return;
        }
        Date startDate = DateUtil.string2Date(startDateTime, "yyyy-MM-dd HH:mm:ss");
        Date endDate = DateUtil.string2Date(endDateTime, "yyyy-MM-dd HH:mm:ss");
        Date nowDate = new Date();
        // A start after now is rejected with a tip, while an end after now is clamped to now; for
        // example, a range ending next week is cut at the current moment.
        if (DateUtil.isBefore(nowDate, startDate)) {
            getView().showTipNotification(
                    ResManager.loadKDString("开始时间不能都大于今天",
                            "ReceiptStatisticsByDatePlugin_0", "ebg-receipt-formplugin"));
            return;
        }
        if (DateUtil.isBefore(nowDate, endDate)) {
            endDate = nowDate;
        }
        final Date finalEndDate = endDate;
        IPageCache iPageCache = this.getPageCache();

        args.setListDataProvider(
                new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        // 获取list
                        int currentPage = start / limit;
                        int pageSize = limit;
                        DynamicObjectCollection dObjectCollection = getCollection(startDate,
                                finalEndDate, customID, currentPage, pageSize);
                        this.getQueryResult().setCollection(dObjectCollection);
                        this.getQueryResult().setDataCount(ReceiptStatisticsByDatePlugin.this.dataCount);

                        // Cached as text so that getRealCount can restore the total into the
                        // field.
                        iPageCache.put("dataCount", ReceiptStatisticsByDatePlugin.this.dataCount + "");
                        return dObjectCollection;
                    }

                    @Override
                    public int getRealCount() {
                        String dataCountStr = iPageCache.get("dataCount");
                        // When nothing is cached yet, the current field value is returned, which
                        // starts at 0.
                        if (!kd.ebg.receipt.formplugin.util.StringUtil.isNullOrEmpty(dataCountStr)) {
                            ReceiptStatisticsByDatePlugin.this.dataCount = Integer.parseInt(dataCountStr);
                        }
                        return ReceiptStatisticsByDatePlugin.this.dataCount;
                    }
                });


    }

    /**
     * Builds one row per distinct trans_date of receipt_download_task rows matching the tenant,
     * the date range and the tenant's bank versions, newest first, for the requested page, and
     * updates dataCount as a side effect. When the tenant has no bank versions, it returns the
     * initially queried collection with dataCount left unchanged.
     */
    private DynamicObjectCollection getCollection(Date startDate, Date endDate,
                                                  String customID, int pageIndex, int pageSize) {
        // 使用dataentitytype实例化
        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY, "id, bank_version_name, trans_date,"
                + " receipt_num, detail_num, match_num, upload_num, complete_pc, match_pc, upload_pc", null);
        // Index 0 is the tenant, index 1 the date range and index 2 the bank-version list; index 1
        // is replaced per date further down, so these positions matter.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("custom_id", "=", customID);
        qFilters[1] = QFilter.of("trans_date>=? and trans_date<=?", startDate, endDate);
        List<BankListEntity> bankVersionList = bankVersionService.findByCustomId(customID);
        if (CollectionUtils.isEmpty(bankVersionList)) {
            return dCollection;
        }

        List<Long> bankVersionIdList = new ArrayList<>(16);
        StringBuilder bankVersionNameBuild = new StringBuilder();
        String bankVersionName = "";
        for (BankListEntity bankListEntity : bankVersionList) {
            // Ids are held as strings and parsed to Long for the in filter; a non-numeric id
            // throws NumberFormatException.
            bankVersionIdList.add(Long.parseLong(bankListEntity.getId()));
        }
        qFilters[2] = new QFilter("bank_version.id", "in", bankVersionIdList);
        DynamicObjectCollection bankVersionNames = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                "distinct(bank_version.name) as bank_version_name", qFilters);
        // Names are joined with commas and the trailing comma is removed, so A and B give "A,B";
        // this one text, covering the whole range, goes on every row.
        if (bankVersionNames != null && bankVersionNames.size() > 0) {
            for (DynamicObject dynamicObject : bankVersionNames) {
                bankVersionNameBuild.append(dynamicObject.getString("bank_version_name")).append(",");
            }
            bankVersionName = bankVersionNameBuild.toString().substring(0, bankVersionNameBuild.length() - 1);
        }

        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                "count(distinct trans_date) as count_num", qFilters);
        if (count.size() > 0) {
            dataCount = count.get(0).getInt("count_num");
        }
        // The offset is pageIndex * pageSize, so page 2 of size 20 skips 40 dates and takes at
        // most the next 20.
        DataSet dates = QueryServiceHelper
                .queryDataSet(this.getClass().getName() + ".query", ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                        "distinct(trans_date) as trans_date", qFilters, "trans_date desc")
                .limit(pageIndex * pageSize, pageSize);
        if (!dates.isEmpty()) {
            for (Row row : dates) {
                DynamicObject data = dCollection.addNew();
                data.set("id", 0);
                data.set("bank_version_name", bankVersionName);
                data.set("trans_date", row.getString("trans_date"));
                // Narrows the shared filter array to this one date so that the sums cover only
                // that day; the count and the date list were built with the full range.
                qFilters[1] = QFilter.of("trans_date>= ? and trans_date<=?",
                        row.getDate("trans_date"), row.getDate("trans_date"));
                DynamicObjectCollection statistics = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                        "sum(receipt_num) as receipt_num, sum(detail_num) as "
                                + "detail_num, sum(match_num) as match_num, sum(upload_num) as upload_num",
                        qFilters);
                // The sums are passed to ReceiptStatisticsUtil to fill the rest of this row.
                ReceiptStatisticsUtil.buildStatisticsResult(statistics, data);
            }
        }
        dates.close();
        return dCollection;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only search is intercepted, and it is not cancelled; every other operation passes
        // through unchanged.
        if ("search".equals(formOperate.getOperateKey())) {
            //点击搜索触发按钮refresh事件
            getView().invokeOperation("refresh");
        }
    }
}
