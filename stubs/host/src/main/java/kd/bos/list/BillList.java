/** Stand-in for the host platform's list control: lists an entity's rows under the page's filters and fires the list events. */
package kd.bos.list;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * The list of one entity on a list page (a RecordingView), with the page's filter panel: its
 * columns, and the filters of the last search. The list events go to the page's list plugins.
 */
public class BillList extends Control {

    private final String entityId;
    private final String listFields;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private DynamicObjectCollection data;
    private int dataCount;

    /** listFields: the fields of each row, comma separated (the id is always selected). */
    public BillList(String key, String entityId, String listFields) {
        setKey(key);
        this.entityId = entityId;
        this.listFields = listFields;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The filters of the filter panel's last search. */
    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    /** The columns of the filter panel. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** Opens the filter panel: the list plugins may set the columns' defaults and choices. */
    public void initFilterContainer() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(commonFilterColumns));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(args);
        }
    }

    /**
     * A search in the filter panel: each chosen value becomes a filter on its field (a list of
     * values "in", two dates a range over whole days, anything else "="; empty values none), the
     * list plugins hear of it, and the filters apply to the next refresh.
     */
    public void search(Map<String, Object> filterValues) {
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setQFilters(toFilters(filterValues));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterParameter, filterValues);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerSearchClick(args);
        }
        clientQueryFilterParameter.setQFilters(new ArrayList<>(filterParameter.getQFilters()));
    }

    /** Filter values applied without a search click: the columns' defaults on the list's first load. */
    public void applyFilterValues(Map<String, Object> filterValues) {
        clientQueryFilterParameter.setQFilters(toFilters(filterValues));
    }

    /**
     * Loads rows start .. start+limit-1. The list plugins may add filters (setFilter) and may
     * supply their own data provider; otherwise the entity's rows are queried under the filter
     * panel's filters, the page's list filters and those added.
     */
    public DynamicObjectCollection refresh(int start, int limit) {
        List<QFilter> filters = new ArrayList<>(clientQueryFilterParameter.getQFilters());
        FormShowParameter showParameter = getView().getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent setFilterEvent = new SetFilterEvent(filters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilterEvent);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(args);
        }
        // Filters a plugin added to the filter panel's filters in the meantime apply as well.
        for (QFilter filter : clientQueryFilterParameter.getQFilters()) {
            if (filters.stream().noneMatch(f -> f == filter)) {
                filters.add(filter);
            }
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(entityId);
        provider.setListFields(listFields);
        provider.setQFilters(filters);
        data = provider.getData(start, limit);
        dataCount = provider.getRealCount();
        return data;
    }

    /** The rows of the last refresh. */
    public DynamicObjectCollection getData() {
        return data;
    }

    /** The number of rows of all pages at the last refresh. */
    public int getDataCount() {
        return dataCount;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin plugin : ((RecordingView) getView()).getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                result.add((AbstractListPlugin) plugin);
            }
        }
        return result;
    }

    private static List<QFilter> toFilters(Map<String, Object> filterValues) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> entry : filterValues.entrySet()) {
            QFilter filter = toFilter(entry.getKey(), entry.getValue());
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

    private static QFilter toFilter(String field, Object value) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<>((Collection<?>) value);
            if (values.isEmpty()) {
                return null;
            }
            if (values.size() == 2 && isDate(values.get(0)) && isDate(values.get(1))) {
                // From the start of the first day to before the start of the day after the last.
                return new QFilter(field, ">=", startOfDay(values.get(0), 0))
                        .and(new QFilter(field, "<", startOfDay(values.get(1), 1)));
            }
            return new QFilter(field, "in", values);
        }
        return new QFilter(field, "=", value);
    }

    private static boolean isDate(Object value) {
        return value instanceof Date || value instanceof LocalDate;
    }

    private static Date startOfDay(Object value, int plusDays) {
        LocalDate day = value instanceof LocalDate ? (LocalDate) value
                : ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from(day.plusDays(plusDays).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
