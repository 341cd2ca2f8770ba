/*
 * Builds a paged list of receipt download-task defects, counted per bank version, bank login and
 * account for one month, on top of the common filter container. The filter events cache the chosen
 * year and month in the page cache and keep account-number filters in rowQFilter.
 * beforeCreateListDataProvider turns those cached values into a date range and installs a provider
 * that calls getCollection for each page. getCollection runs a grouped SQL count, fills rows from
 * account records, and stores the range that the defect_day hyperlink passes on to the task-defect
 * list. The search and settings operations, the close callback and the hyperlink handler all
 * trigger refreshes or open other pages from this list.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;

import org.springframework.util.CollectionUtils;

public class ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin extends EbgCommonFilterContainerPlugin implements HyperLinkClickListener {
    private static String ENTITY_KEY = "receipt_defect_sta_by_mon";
    private static String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";
    /**
     * Number of grouped result rows from the last getCollection call; it is mirrored into the page
     * cache under "dataCount" so getRealCount can read it back.
     */
    private int dataCount = 0;
    private EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin.class);
    private BankVersionRepository bankVersionRepository = SpringContextUtil.getBean(BankVersionRepository.class);
    private BankVersionService bankVersionService = SpringContextUtil.getBean(BankVersionService.class);
    private BankAcntRepository bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
    private static final String TEST_DEFECT_SETTING_KEY = "test_defect_setting";
    /**
     * Filters that getCollection turns into SQL conditions on the account number. setFilter
     * rebuilds the list, and beforeCreateListDataProvider may add year, month and bank filters on
     * first load. Only entries whose property starts with "accno" are used.
     */
    private List<QFilter> rowQFilter = new ArrayList(16);

    /**
     * Keeps the account-number filters from the current filter event so the hand-written SQL in
     * getCollection can apply them, because the custom data provider does not use the standard
     * list query.
     */
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();

        // Clearing first stops filters from an earlier search from piling up across searches.
        this.rowQFilter.clear();

        if (!qFilters.isEmpty()) {
            for (QFilter qFilter : qFilters) {
                if ("accno".equalsIgnoreCase(qFilter.getProperty())) {

                    this.rowQFilter.add(qFilter);
                }
            }
        }
    }

    /**
     * Caches the selected year and month so that beforeCreateListDataProvider and the search check
     * can read them later.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // String.valueOf turns a missing filter value into the text "null", so that text is mapped
        // back to an empty string before it is cached.
        String defect_year = String.valueOf(args.getFilterValue("defect_year"));
        if ("null".equalsIgnoreCase(defect_year)) {
            defect_year = "";
        }
        String defect_month = String.valueOf(args.getFilterValue("defect_month"));
        if ("null".equalsIgnoreCase(defect_month)) {
            defect_month = "";
        }
        getPageCache().put("defect_year", defect_year);
        getPageCache().put("defect_month", defect_month);

    }

    /**
     * Works out the month range to query and replaces the list's data provider with one that pages
     * through getCollection results.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        List<QFilter> qFilters = ((BillList) args.getSource()).getClientQueryFilterParameter().getQFilters();

        // 获取列表参数
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String fromId = (String) listShowParameter.getCustomParam("fromId");

        String isInitFilter = getPageCache().get("isInitFilter");
        // Applies the parameters passed from the per-bank monthly report only once, on the first
        // load; the "isInitFilter" cache flag stops later refreshes from adding the same filters
        // again.
        if (StringUtils.isEmpty(isInitFilter) && Objects.equals(fromId, "receipt_stats_by_bk_mon")) {

            String month = (String) listShowParameter.getCustomParam("month");
            String year = (String) listShowParameter.getCustomParam("year");
            String bankVersionId = (String) listShowParameter.getCustomParam("bankVersionId");

            if (!StringUtil.isNullOrEmpty(year)) {
                QFilter qFilter = QFilter.of("defect_year = ?", new Object[]{year});
                qFilters.add(qFilter);
                this.rowQFilter.add(qFilter);
            }
            if (!StringUtil.isNullOrEmpty(month)) {
                QFilter qFilter = QFilter.of("defect_month = ?", new Object[]{month});
                qFilters.add(qFilter);
                this.rowQFilter.add(qFilter);
            }
            if (!StringUtil.isNullOrEmpty(bankVersionId)) {
                // Long.parseLong throws NumberFormatException if the passed bankVersionId is not
                // numeric.
                Long bankId = Long.parseLong(bankVersionId);
                QFilter qFilter = QFilter.of("bank_version.id = ?", new Object[]{bankId});
                qFilters.add(qFilter);
                this.rowQFilter.add(qFilter);
            }

            getPageCache().put("isInitFilter", "true");
        }

        Long bankVersionId = null;
        Long bankLoginId = null;
        String bankVersionIdStr = getPageCache().get("selectedBankId");
        String selectedBankLoginIdStr = getPageCache().get("selectedBankLoginId");
        String startDateYearTime = getPageCache().get("defect_year");
        String endDateYearTime = getPageCache().get("defect_year");
        String startDateMonthTime = getPageCache().get("defect_month");
        String endDateMonthTime = getPageCache().get("defect_month");

        if (!StringUtils.isEmpty(bankVersionIdStr)) {
            bankVersionId = Long.parseLong(bankVersionIdStr);
        }
        if (!StringUtils.isEmpty(selectedBankLoginIdStr)) {
            bankLoginId = Long.parseLong(selectedBankLoginIdStr);
        }

        // If no month is cached, the method returns before setting a provider, so the list keeps
        // its default provider.
        if (EBGStringUtils.isEmpty(startDateMonthTime) || EBGStringUtils.isEmpty(endDateMonthTime)) {
            return;
        }
        // A blank year falls back to the current year.
        if (StringUtils.isBlank(startDateYearTime) || StringUtils.isBlank(endDateYearTime)) {
            startDateYearTime = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
            endDateYearTime = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
        }

        // A blank month falls back to last month. If last month is December, the year also steps
        // back by one; for example, running on 15 January 2024 gives 2023 and 12.
        if (StringUtils.isBlank(startDateMonthTime) || StringUtils.isBlank(endDateMonthTime)) {
            startDateMonthTime = LocalDateUtil.formatDate(LocalDate.now().minusMonths(1), "MM");
            endDateMonthTime = LocalDateUtil.formatDate(LocalDate.now().minusMonths(1), "MM");
            if (Objects.equals(startDateMonthTime, "12")) {
                startDateYearTime = LocalDateUtil.formatDate(LocalDate.now().minusYears(1), "yyyy");
                endDateYearTime = LocalDateUtil.formatDate(LocalDate.now().minusYears(1), "yyyy");
            }
        }

        final Long finalBankVersionId = bankVersionId;
        final Long finalLoginID = bankLoginId;
        IPageCache iPageCache = getPageCache();

        // The range starts on the first day of the chosen month, for example 20240301 for 2024 and
        // 03.
        final Date finalStartDate = DateUtil.string2Date(startDateYearTime + startDateMonthTime + "01", "yyyyMMdd");
        String endDayStr = getDaysByYearMonth(startDateYearTime, startDateMonthTime) + "";
        // For the current month of the current year, the range ends today instead of on the last
        // day of the month. For example, 2024 and 03 on 10 March 2024 gives an end day of "10";
        // otherwise getDaysByYearMonth gives 31.
        if (Integer.parseInt(startDateMonthTime) == LocalDate.now().getMonth().getValue() && Integer.parseInt(startDateYearTime) == LocalDate.now().getYear()) {
            endDayStr = LocalDateUtil.formatDate(LocalDate.now(), "dd");
        }
        final Date finalEndDate = DateUtil.string2Date(endDateYearTime + endDateMonthTime + endDayStr, "yyyyMMdd");

        // The anonymous provider captures the final locals and the page cache. getData recomputes
        // dataCount through getCollection and caches it, and getRealCount reads it back.
        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                // The offset is converted to a zero-based page number; for example, start 40 with
                // limit 20 gives page 2, which getCollection turns back into offset 40.
                int currentPage = start / limit;
                int pageSize = limit;
                DynamicObjectCollection dObjectCollection = getCollection(finalBankVersionId, finalLoginID, finalStartDate, finalEndDate, currentPage, pageSize);
                this.getQueryResult().setCollection(dObjectCollection);
                this.getQueryResult().setDataCount(dataCount);
                iPageCache.put("dataCount", dataCount + "");
                return dObjectCollection;
            }

            // Prefers the cached count when there is one and otherwise returns the current field
            // value.
            public int getRealCount() {
                String dataCountStr = iPageCache.get("dataCount");
                if (!StringUtil.isNullOrEmpty(dataCountStr)) {
                    dataCount = Integer.parseInt(dataCountStr);
                }
                return dataCount;
            }
        });
    }

    /**
     * Counts download tasks whose FSTATUS is '11' or '6' and whose defect type is not a single
     * space, joined to enabled accounts and limited to the transaction-date range. Results are
     * grouped by bank version, login and account, ordered by count descending, and then paged into
     * list rows.
     */
    private DynamicObjectCollection getCollection(Long bankVersionID, Long bankLoginId, Date startDate, Date endDate, int pageIndex, int pageSize) {
        // The queried collection supplies the row type for the rows that addNew appends below.
        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY, "id,bank_name, bank_login_number, accno,defect_day", null);

        StringBuilder sql = new StringBuilder("select count(1) as defectCount,t.FBANK_VERSION,t.FACC_NO as accNo,t.FBANK_LOGIN  from t_receipt_download_task as t,t_aqap_bank_acnt as b where t.FSTATUS IN ('11','6') and t.fdefect_type!=' ' and t.FACC_NO=b.FID and b.fenable='1'  AND t.ftrans_date >= ? AND t.ftrans_date <= ? ");

        List<Object> pramsList = new ArrayList(16);
        // The two date parameters must stay first because they match the first two placeholders in
        // the base SQL. Every later condition adds its placeholder and its parameter in the same
        // order.
        pramsList.add(0, startDate);
        pramsList.add(1, endDate);
        // The range is cached as yyyy-MM-dd text for billListHyperLinkClick, which forwards it to
        // the task-defect list.
        getPageCache().put("startTimeStr", DateUtil.formatDate(startDate, "yyyy-MM-dd"));
        getPageCache().put("endTimeStr", DateUtil.formatDate(endDate, "yyyy-MM-dd"));

        if (bankVersionID != null) {
            sql.append(" AND t.FBANK_VERSION = ? ");
            pramsList.add(bankVersionID);
            // The bank version and login ids are written back to the page cache, where
            // beforeCreateListDataProvider reads them on the next load.
            getPageCache().put("selectedBankId", bankVersionID.toString());
        }
        if (bankLoginId != null) {
            sql.append(" AND t.FBANK_LOGIN = ? ");
            pramsList.add(bankLoginId);
            getPageCache().put("selectedBankLoginId", bankLoginId.toString());
        }

        if (rowQFilter != null) {
            for (QFilter filter : rowQFilter) {
                if (filter.getProperty().startsWith("accno")) {
                    // An empty filter value is matched against an empty account number, not
                    // against SQL NULL.
                    if (filter.getValue() instanceof QEmptyValue) {
                        sql.append(" AND   b.FNUMBER =''");
                    } else {

                        String value = (String) filter.getValue();
                        String cp = filter.getCP();
                        // An "is not null" operator is widened to exclude empty and single-space
                        // numbers, and it takes no parameter.
                        if (Objects.equals(cp, "is not null")) {
                            sql.append(" AND   b.FNUMBER is not null  AND b.FNUMBER != '' AND b.FNUMBER != ' '");
                        } else {
                            // 账号值作为参数传入
                            sql.append(" AND   b.FNUMBER ").append(cp).append(" ? ");
                            pramsList.add(value);
                        }
                    }
                }
            }
        }

        // Only the grouping columns and the count are selected, so each result row is one bank
        // version, login and account combination.
        sql.append("group by t.FBANK_VERSION,t.FBANK_LOGIN,t.FACC_NO  order by defectCount desc;");

        Object[] params = pramsList.toArray();
        String bankVersionName = "";
        IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK);
        // The grouped query runs twice: this pass only counts the groups to set dataCount for
        // paging, and the next pass fetches one page.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".query", new DBRoute(dataEntityType.getDBRouteKey()), sql.toString(), params)) {
            // Counting means reading through the whole grouped result, so the total number of
            // groups can be large while the page fetched below stays small.
            int countIndex = 0;
            while (dataSet.hasNext()) {
                dataSet.next();
                countIndex++;
            }
            dataCount = countIndex;
        } catch (Exception ex) {
            // Any query failure is rethrown unchecked, so the list load fails instead of showing a
            // partial page.
            throw new RuntimeException(ex);
        }

        // limit takes the row offset (pageIndex times pageSize) and the page size; for example,
        // page 2 of size 20 skips 40 groups.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + ".query", new DBRoute(dataEntityType.getDBRouteKey()), sql.toString(), params).limit(pageIndex * pageSize, pageSize)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject data = dCollection.addNew();

                String accNoId = row.getString("accNo");
                // Each row loads its account record by id to fill in the bank group name, the
                // login number and the account number. This means one repository lookup per row on
                // the page.
                DynamicObject dynamicObject = bankAcntRepository.findById(Long.parseLong(accNoId));

                data.set("id", accNoId);
                data.set("bank_name", dynamicObject.getString("group.name"));
                data.set("bank_login_number", dynamicObject.getString("bank_login.number"));
                data.set("accno", dynamicObject.getString("number"));
                // The defect_day column holds the grouped task count, not a day value.
                data.set("defect_day", row.getString("defectCount"));
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return dCollection;
    }

    /**
     * For "search", checks that a year and month are cached before refreshing. The test setting
     * operation opens the settings dialog, and the export operation passes through unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if ("search".equals(operateKey)) {

            String year = getPageCache().get("defect_year");
            String month = getPageCache().get("defect_month");
            if (StringUtils.isEmpty(year)) {
                // The message keys passed to ResManager must match the resource entries of the
                // ebg-receipt-formplugin project.
                getView().showTipNotification(ResManager.loadKDString("请选择缺失年份", "ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin_0", "ebg-receipt-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isEmpty(month)) {
                getView().showTipNotification(ResManager.loadKDString("请选择缺失月份", "ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin_1", "ebg-receipt-formplugin", new Object[0]));
                return;
            }
            getView().invokeOperation("refresh");
        }
        if (Objects.equals(TEST_DEFECT_SETTING_KEY, operateKey)) {
            showSettingPage();
        }
        if (Objects.equals(operateKey, "exportlistbyselectfields")) {
            return;
        }
    }

    /**
     * Sets filter defaults on the first open and rebuilds the year combo each time. The
     * "initCacheKey" cache entry tells whether this is the first call: it is empty before the
     * first call, set to "YES" during it, and "NO" after super runs.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 是否是第一次打开页面
        boolean isInit = StringUtil.isNullOrEmpty(getView().getPageCache().get("initCacheKey"));

        String year = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
        // The default period is last month, with the year stepped back when last month is
        // December; for example, January 2024 gives 2023 and 12.
        String monthEndDay = LocalDateUtil.formatDate(LocalDate.now().minusMonths(1), "MM");
        if (Objects.equals(monthEndDay, "12")) {
            year = LocalDateUtil.formatDate(LocalDate.now().minusYears(1L), "yyyy");
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();


        String bankVersionName = "";
        if (!CollectionUtils.isEmpty(paramMap)) {
            // 初始化筛选条件，从报表页面传入
            bankVersionName = (String) paramMap.get("bankVersionName");
            String month = (String) paramMap.get("month");
            if (!StringUtil.isNullOrEmpty(month)) {
                monthEndDay = month;
            }
            String yearStr = (String) paramMap.get("year");
            if (!StringUtil.isNullOrEmpty(yearStr)) {
                year = yearStr;
            }
            // When a bankVersionId parameter is present it replaces bankVersionName as the default
            // value for the bank_version.number filter.
            String bank = (String) paramMap.get("bankVersionId");
            if (!StringUtil.isNullOrEmpty(bank)) {
                bankVersionName = bank;
            }
        }

        // Only the first open seeds the cached year and month, so later calls keep whatever the
        // user searched for.
        if (isInit) {
            // 第一次进入页面，缓存年份和月份
            getPageCache().put("defect_year", year);
            getPageCache().put("defect_month", monthEndDay);

            // 记录初始化状态
            getView().getPageCache().put("initCacheKey", "YES");
            Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

            while (filterColumns.hasNext()) {
                FilterColumn filterColumn = (FilterColumn) filterColumns.next();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();

                if (fieldName.equals("defect_year")) {
                    // 添加下拉框
                    List<ComboItem> acctItems = initDefectYearItemsList();
                    List currencyItems = commonFilterColumn.getComboItems();
                    // The existing combo items are cleared before the generated year list replaces
                    // them, so only the generated years remain.
                    currencyItems.clear();
                    commonFilterColumn.setComboItems(acctItems);
                    commonFilterColumn.setDefaultValue(year);
                }
                // 默认月份为上个月
                if (fieldName.equals("defect_month")) {
                    commonFilterColumn.setDefaultValue(monthEndDay + "");
                }

                if (fieldName.equals("bank_version.number") && kd.ebg.receipt.common.core.utils.StringUtils.isNotEmpty(bankVersionName)) {
                    commonFilterColumn.setDefaultValue(bankVersionName);
                }
            }
        } else {
            Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            while (filterColumns.hasNext()) {

                FilterColumn filterColumn = (FilterColumn) filterColumns.next();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (fieldName.equals("defect_year")) {
                    List<ComboItem> acctItems = initDefectYearItemsList();
                    //清空年份默认的选项
                    List currencyItems = commonFilterColumn.getComboItems();
                    currencyItems.clear();
                    commonFilterColumn.setComboItems(acctItems);
                }
            }
        }

        super.filterContainerInit(args);
        getView().getPageCache().put("initCacheKey", "NO");
    }

    /**
     * Builds one combo item per year from 2019 through the current year; in 2024 that is five
     * items, each with the year as its value and a localized "%s年" caption.
     */
    public List<ComboItem> initDefectYearItemsList() {
        List<ComboItem> acctItems = new ArrayList(16);
        String nowYear = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
        int nowYearInt = Integer.parseInt(nowYear);
        for (int i = 2019; i <= nowYearInt; i++) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s年", "ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin_3", "ebg-receipt-formplugin", new Object[0]), new Object[]{i})));
            item.setValue(i + "");
            acctItems.add(item);
        }
        return acctItems;
    }


    /**
     * Refreshes the list only when the closed dialog returns the string "success"; any other
     * result, or none, leaves the list unchanged.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("success".equals(result)) {
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Opens the receipt_auto_check_sett form as a modal dialog in edit mode, with this plugin as
     * its close callback so that closedCallBack can refresh the list.
     */
    public void showSettingPage() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("receipt_auto_check_sett");
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        showParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(showParameter);
    }

    /**
     * Returns the number of days in a month. Calendar fields 1, 2 and 5 are YEAR, MONTH
     * (zero-based, hence the minus one) and DAY_OF_MONTH. Rolling day 1 back by one wraps to the
     * last day without changing the month, so 2024 and 02 gives 29.
     */
    public static int getDaysByYearMonth(String year, String month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1, Integer.valueOf(year).intValue());

        calendar.set(2, Integer.valueOf(month).intValue() - 1);

        calendar.set(5, 1);

        calendar.roll(5, -1);
        int maxDate = calendar.get(5);
        return maxDate;
    }

    /**
     * Hyperlink clicks on the billlistap list reach billListHyperLinkClick only after this
     * listener is registered.
     */
    public void registerListener(EventObject event) {
        BillList entryGrid = (BillList) getView().getControl("billlistap");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }


    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    public void listRowClick(ListRowClickEvent evt) {
        evt.getPageIndex();

    }

    /**
     * Handles clicks on the defect_day count. It cancels the default hyperlink behavior and opens
     * the receipt_task_defect list with the cached date range, the clicked row's primary key as
     * accNoId, and this entity as fromId.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);


        String startTimeStr = getPageCache().get("startTimeStr");
        String endTimeStr = getPageCache().get("endTimeStr");

        if (Objects.equals("defect_day", args.getFieldName())) {
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow listSelectedRow = billListHyperLinkClickEvent.getCurrentRow();
            // The row's primary key is the account id that getCollection set as each row's id.
            Long id = (Long) listSelectedRow.getPrimaryKeyValue();
            customParams.put("startTimeStr", startTimeStr);
            customParams.put("endTimeStr", endTimeStr);
            customParams.put("accNoId", id);
            customParams.put("fromId", ENTITY_KEY);
            ShowPageUtil.showListPage("receipt_task_defect", customParams, this.getView());
        }
    }

}
