/*
 * Draws a daily bar chart of receipt download task totals for a chosen date range. On new data or
 * a "refreshFromGridContainer" custom event, fillDefaultValue restores the start and end dates
 * from the parent view's page cache, or falls back to a seven-day range built with DateUtil;
 * drawChart then reads them back from the model. Date edits are written back to that cache, so the
 * range survives a refresh. For each day, drawChart runs one aggregate query against
 * receipt_download_task and plots one bar series per ReceiptNumGroup.
 */
package kd.ebg.receipt.formplugin.plugin.index;

import com.google.common.collect.Maps;
import com.kingdee.bos.qing.util.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.framework.services.BankVersionService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptNumGroup;

import org.apache.commons.lang3.StringUtils;

public class ReceiptNumStatisticsPlugin extends AbstractFormPlugin {
    /**
     * Looked up from the Spring context when the plugin is constructed; used only to list the
     * tenant's bank versions.
     */
    private BankVersionService bankVersionService = SpringContextUtil.getBean(BankVersionService.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults must be set before drawing, because drawChart and getDateList read the start
        // and end dates from the model.
        fillDefaultValue();

        drawChart();
    }

    public void customEvent(CustomEventArgs e) {
        if ("refreshFromGridContainer".equals(e.getKey())) {
            fillDefaultValue();

            drawChart();
        }
    }

    private void fillDefaultValue() {
        String startDateStr = getFromParentPageCache("startdate");
        String endDateStr = getFromParentPageCache("enddate");
        //表单缺省值
        if ((!StringUtils.isBlank(startDateStr)) && (!StringUtils.isBlank(endDateStr))) {
            // Both cached values must be present, or both defaults are used; each is epoch
            // milliseconds as written by propertyChanged, and a non-numeric value makes parseLong
            // throw.
            getModel().setValue("startdate", new Date(Long.parseLong(startDateStr)));
            getModel().setValue("enddate", new Date(Long.parseLong(endDateStr)));
        } else {
            //默认最近7天
            Date defaultEndDate = DateUtil.getLastDay(new Date(), 1);
            // The start is derived from the end, so the two default dates always move together.
            Date defaultStartDate = DateUtil.getLastDay(defaultEndDate, 6);
            getModel().setValue("startdate", defaultStartDate);
            getModel().setValue("enddate", defaultEndDate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("startdate".equals(key) || "enddate".equals(key)) {
            Date date = (Date) this.getModel().getValue(key);
            if (date != null) {
                // A cleared date is not cached, so the earlier cached value stays and is restored
                // on the next refresh.
                putIntoParentPageCache(key, String.valueOf(date.getTime()));
            }
        }

        //时间跨度在7天以内
        if ("enddate".equals(key)) {
            // Only an end-date change triggers the check and a redraw; changing the start alone
            // leaves the chart as drawn. If getDayDiff reports more than 6, the tip is shown and
            // the old chart is kept.
            if (DateUtil.getDayDiff((Date) getModel().getValue("startdate"), (Date) getModel().getValue("enddate")) > 6L) {
                getView().showTipNotification(ResManager.loadKDString("时间跨度不允许超过7天！", "ReceiptNumStatisticsPlugin_0",
                        "ebg-receipt-formplugin", new Object[0]));
                return;
            }

            drawChart();
        }

    }

    private void drawChart() {
        HistogramChart customchart = (HistogramChart) this.getControl("histogramchartap");
        // Clearing first stops a redraw from stacking new series on top of the previous ones.
        customchart.clearData();

        Axis categoryAxis = createCategoryAxis(ResManager.loadKDString("日期", "ReceiptNumStatisticsPlugin_1",
                "ebg-receipt-formplugin", new Object[0]), true);
        createValueAxis(ResManager.loadKDString("数量/笔", "ReceiptNumStatisticsPlugin_2",
                "ebg-receipt-formplugin", new Object[0]), false);

        List<Date> dates = getDateList();
        List<String> categories = new ArrayList<>(16);
        // Labels are built from the same list that getData walks, so category i lines up with the
        // value at index i of every series.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        dates.forEach(monthStartDate -> {
            categories.add(format.format(monthStartDate));
        });
        categoryAxis.setCategorys(categories);

        // Series are added in HashMap iteration order, so the bar order is not tied to the order
        // of getDefaultGroups.
        Map<ReceiptNumGroup, List<Number>> sortedData = getData(dates);
        sortedData.forEach((group, data) -> {
            createBarSeries(group.groupName, data, group.color);
        });

        customchart.setMargin(Position.right, "50px");
        customchart.setMargin(Position.top, "30px");
        customchart.refresh();

    }

    private Map<ReceiptNumGroup, List<Number>> getData(List<Date> dates) {
        // Slot 0 filters by tenant and slot 1 by the tenant's bank versions; slot 2 is overwritten
        // with each day's time range inside the loop below.
        QFilter[] qFilters = new QFilter[3];
        String customID = RequestContext.get().getTenantId();
        qFilters[0] = new QFilter("custom_id", "=", customID);

        // This is null when the tenant has no bank versions.
        List<Long> bankVersionIdList = this.getAllEnableBankVersionIds(customID);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIdList);

        List<ReceiptNumGroup> groups = this.getReceiptNumGroups();
        Map<ReceiptNumGroup, List<Number>> summaryResult = Maps.newHashMapWithExpectedSize(16);
        for (ReceiptNumGroup group : groups) {
            // Each list receives exactly one value per date, in date order, to match the chart
            // categories.
            List<Number> initialBillCountList = new ArrayList<>(dates.size());
            summaryResult.put(group, initialBillCountList);
        }

        // One query runs per day, so a seven-day range costs seven queries.
        for (Date date : dates) {
            qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?",
                    LocalDateUtil.getFirstTimeByDate(date),
                    LocalDateUtil.getLastTimeByDate(date));

            // A select made only of sums yields at most one row, whose aliases must match the
            // fieldName of each group.
            DynamicObjectCollection statistics = QueryServiceHelper.query("receipt_download_task", "sum(receipt_num) as receipt_num, sum(detail_num) as detail_num, sum(match_num) as match_num, sum(upload_num) as upload_num",
                    qFilters);

            for (ReceiptNumGroup group : groups) {
                // When no row comes back, the day counts as 0, so each series keeps the same
                // length as the category list.
                summaryResult.get(group).add(statistics.size() > 0 ? statistics.get(0).getInt(group.fieldName) : 0);
            }

        }

        return summaryResult;
    }

    private List<Long> getAllEnableBankVersionIds(String customId) {

        List<BankListEntity> bankVersionList = bankVersionService.findByCustomId(customId);
        // An empty or null result is reported as null rather than as an empty list.
        if (CollectionUtils.isEmpty(bankVersionList)) {
            return null;
        }
        List<Long> bankVersionIdList = new ArrayList<>(16);

        for (BankListEntity bankListEntity : bankVersionList) {
            // The ids are held as strings; one that is not numeric makes parseLong throw.
            bankVersionIdList.add(Long.parseLong(bankListEntity.getId()));
        }
        return bankVersionIdList;
    }

    private List<ReceiptNumGroup> getReceiptNumGroups() {
        return ReceiptNumGroup.getDefaultGroups();
    }

    private List<Date> getDateList() {
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        // The fallback only applies when both dates are null; if just one is null, the list below
        // stays empty.
        if (startDate == null && endDate == null) {
            //默认最近7天
            endDate = DateUtil.getLastDay(new Date(), 1);
            startDate = DateUtil.getLastDay(endDate, 6);
        }
        List<Date> dates = new ArrayList<>(16);
        Date date = startDate;
        if (date != null && endDate != null) {
            // Both ends are included: a start equal to the end gives one date, and a start after
            // the end gives none.
            while (date.getTime() <= endDate.getTime()) {
                dates.add(date);
                date = DateUtil.getNextDay(date, 1);
            }
        }
        return dates;
    }

    private HistogramChart getMainChart() {
        return (HistogramChart) this.getControl("histogramchartap");
    }

    /**
     * 生成一个分类轴。
     *
     * @param name 轴的名称。
     * @param isX  是否为X轴。
     * @return 生成的分类轴。
     */
    private Axis createCategoryAxis(String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.category);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.category);
        }
        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);

        // Ticks on the category axis are hidden; the map is passed through as the axis's axisTick
        // property.
        axis.setPropValue("axisTick", axisTick);


        setLineColor(axis, "#999999");
        return axis;
    }


    /**
     * 生成一个值轴。
     *
     * @param name 轴的名称。
     * @param isX  标识是否为X轴，true为X轴，false为Y轴。
     * @return 生成的轴。
     */
    private Axis createValueAxis(String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.value);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.value);
        }

        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = Maps.newHashMapWithExpectedSize(16);
        // Split lines are drawn as light dotted lines through a nested splitLine.lineStyle map.
        Map<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(16);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);

        setLineColor(axis, "#999999");
        // Tooltips are switched on here, so the chart shows them only because drawChart creates a
        // value axis.
        getMainChart().setShowTooltip(true);
        return axis;
    }


    private void createBarSeries(String name, List<Number> values, String color) {
        BarSeries barSeries = getMainChart().createBarSeries(name);
        barSeries.setBarWidth("8px");
        barSeries.setColor(color);
        // Duration is in milliseconds, so bars take two seconds to animate in.
        barSeries.setAnimationDuration(2000);
        // Values are copied into an array in list order, matching the order of the category
        // labels.
        barSeries.setData(values.toArray(new Number[0]));
    }

    /**
     * 设置坐标轴线条颜色
     *
     * @param axix  坐标轴
     * @param color 颜色
     */
    private void setLineColor(Axis axix, String color) {
        // The nested maps build the axisLine.lineStyle.color property path for the axis.
        Map<String, Object> axisLineMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> lineStyleMap = Maps.newHashMapWithExpectedSize(16);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }


    private String getFromParentPageCache(String key) {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // Keys are prefixed with the class's simple name, e.g.
            // "ReceiptNumStatisticsPlugin-startdate". Without a parent view this returns null,
            // which fillDefaultValue treats as missing.
            return pageCache.get(this.getClass().getSimpleName() + "-" + key);
        }
        return null;
    }

    private void putIntoParentPageCache(String key, String value) {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // When there is no parent view, the value is silently not stored.
            pageCache.put(this.getClass().getSimpleName() + "-" + key, value);
        }
    }
}
